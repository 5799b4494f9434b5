/*
 * Wraps an owner's name as a single public, settable String.
 */
package app.race;

public class BoatOwner {

	public String name;

	public void setName(final String name) {
		this.name = name;
	}
}
