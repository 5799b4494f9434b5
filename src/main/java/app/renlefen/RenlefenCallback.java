package app.renlefen;

/**
 * Marker interface with no methods.
 */
public abstract interface RenlefenCallback {
}
