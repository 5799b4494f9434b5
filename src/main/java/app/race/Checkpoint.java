/*
 * Describes one course mark with label, side, name and type strings and a Waypoint position.
 * Nothing here checks the strings, so side and type hold whatever the caller sets.
 */
package app.race;

public class Checkpoint {

	public String label;
	public String side;
	public String name;
	public String type;
	public Waypoint pos;

	public void setLabel(final String label) {
		this.label = label;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setPos(final Waypoint pos) {
		this.pos = pos;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public void setSide(final String side) {
		this.side = side;
	}
}
