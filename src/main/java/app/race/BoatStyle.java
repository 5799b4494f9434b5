package app.race;

/**
 * How a boat is drawn: its colour, as "#RRGGBB".
 */
public class BoatStyle {
	/**
	 * Holds whatever string was assigned; nothing checks the format, and it is null until set.
	 */
	public String color;
}
