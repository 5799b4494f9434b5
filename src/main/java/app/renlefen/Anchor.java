package app.renlefen;

/**
 * Pairs a bearing with a node; the constructor argument is ignored.
 */
public class Anchor {
	public double bearing;
	public RenlefenNode node;

	public Anchor(BoatState state) {
	}
}
