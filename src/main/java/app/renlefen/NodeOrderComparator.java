package app.renlefen;

import java.util.Comparator;

/**
 * Sorts nodes by ascending sector; both arguments must be IsochroneNode or the casts throw.
 */
public class NodeOrderComparator implements Comparator {
	@Override
	public int compare(Object n1, Object n2) {
		IsochroneNode node1 = (IsochroneNode) n1;
		IsochroneNode node2 = (IsochroneNode) n2;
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
