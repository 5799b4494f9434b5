package app.race;

/**
 * A leg's end, kept as an empty object.
 */
public class LegEnd {
}
