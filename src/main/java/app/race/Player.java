package app.race;

public class Player {
    public String id;
    public String displayName;
    public String genderType;
    public boolean followed;
    public int level;
    public int vsrRating;
    public String country;

    public Player() {}


    /**
     * The printed labels "isFollowed" and "vsr2" stand for the fields followed and vsrRating.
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
}
