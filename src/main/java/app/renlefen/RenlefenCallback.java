package app.renlefen;

/**
 * Told when a weather routing has finished, with the session it computed.
 */
public abstract interface RenlefenCallback {
    void onRoutingFinished(RenlefenSession session);
}
