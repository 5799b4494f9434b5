package app.renlefen;

/**
 * Told when a weather routing has finished, with the session it computed.
 */
public abstract interface IsochroneCallback {
    void onRoutingFinished(IsochroneSession session);
}
