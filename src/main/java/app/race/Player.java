/*
 * Mutable player profile: identity, display name, gender, follow flag, level, rating and country.
 * Callers fill it through setters and can print it with toString.
 */
package app.race;

public class Player {
    public String id;
    public String displayName;
    public String genderType;
    public boolean followed;
    public int level;
    public int vsrRating;
    public String country;

    /**
     * Leaves the strings null, the numbers zero and followed false.
     */
    public Player() {}


    /**
     * Prints followed under the key isFollowed and vsrRating under vsr2, so the printed keys
     * differ from the field names.
     */
    @Override
    public String toString() {
        return "Player{" +
                "id='" + id + '\'' +
                ", displayName='" + displayName + '\'' +
                ", genderType='" + genderType + '\'' +
                ", isFollowed=" + followed +
                ", level=" + level +
                ", vsr2=" + vsrRating +
                ", country='" + country + '\'' +
                '}';
    }

	public void setCountry(final String country) {
		this.country = country;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}

	public void setGenderType(final String genderType) {
		this.genderType = genderType;
	}

	public void setFollowed(final boolean followed) {
		this.followed = followed;
	}

	public void setLevel(final int level) {
		this.level = level;
	}

	public void setVsrRating(final int vsrRating) {
		this.vsrRating = vsrRating;
	}
}
