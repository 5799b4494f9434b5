package app.race;

/**
 * A leg's start, kept as an empty object.
 */
public class LegStart {

}
