package app.renlefen;

import java.util.ArrayList;

public class RenlefenLayer {

	public ArrayList<RenlefenNode> reached;
	public ArrayList<RenlefenNode> frontier;

	/**
	 * Only the reached and frontier lists are kept; step, time and bins are accepted but never
	 * stored.
	 */
	public RenlefenLayer(int step, long time, double bins, ArrayList<RenlefenNode> reached, ArrayList<RenlefenNode> frontier) {

		super();


		this.reached = reached;
		this.frontier = frontier;
	}

	public ArrayList<RenlefenNode> getFrontier() {
		return frontier;
	}

}
