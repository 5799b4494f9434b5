package app.renlefen;

/**
 * Told when a weather routing has finished, with the session it computed.
 */
public interface IsochroneCallback {
    /**
     * The session is passed by reference, not copied.
     */
    void onRoutingFinished(IsochroneSession session);
}
