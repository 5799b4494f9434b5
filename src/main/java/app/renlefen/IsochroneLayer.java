/*
 * Holds one step of an isochrone routing as two node lists, the reached nodes and the frontier,
 * stored by reference exactly as the constructor receives them.
 */
package app.renlefen;

import java.util.ArrayList;

public class IsochroneLayer {

	public ArrayList<IsochroneNode> reached;
	public ArrayList<IsochroneNode> frontier;

	public IsochroneLayer(int step, long time, double bins, ArrayList<IsochroneNode> reached, ArrayList<IsochroneNode> frontier) {

		super();


		this.reached = reached;
		this.frontier = frontier;
	}

	public ArrayList<IsochroneNode> getFrontier() {
		return frontier;
	}

}
