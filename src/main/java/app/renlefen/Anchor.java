package app.renlefen;

/**
 * Pairs the farthest distance from the start in a sector with its node; the constructor argument is ignored.
 */
public class Anchor {
	public double maxDistance;
	public IsochroneNode node;

	public Anchor(WeatherRouter router) {
	}
}
