package app.race;

/**
 * Placeholder type for a start position; it holds no fields.
 */
public class GeoPoint {

}
