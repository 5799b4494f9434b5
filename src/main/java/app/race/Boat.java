/*
 * Describes a boat by id, name, type, polarName, style and owner. The setters only assign, and
 * polarName and style have no setter, so they are set as fields.
 */
package app.race;

public class Boat {

	public int id;
	public String name;
	public String type;
	public String polarName;
	public BoatStyle style;
	public BoatOwner owner;

	public void setOwner(BoatOwner owner) {
		this.owner = owner;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}
}
