package app.renlefen;

import java.util.Comparator;

/**
 * Sorts nodes by ascending sector; both arguments must be RenlefenNode or the casts throw.
 */
public class NodeOrderComparator implements Comparator {
	@Override
	public int compare(Object n1, Object n2) {
		RenlefenNode node1 = (RenlefenNode) n1;
		RenlefenNode node2 = (RenlefenNode) n2;
		Integer i1 = node1.sector;
		Integer i2 = node2.sector;
		return i1.compareTo(i2);
	}

	/**
	 * The router argument is accepted and ignored.
	 */
	public NodeOrderComparator(WeatherRouter router) {
	}
}
