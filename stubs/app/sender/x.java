/*
 * Stand-in for the websocket library's periodic frame sender that PingSender and PongSender extend
 * (the library's internals, under the names they use): it keeps the session, the timer's name and
 * the payload generator, and builds each frame through a(payload).
 */
package app.sender;

public abstract class x {
    public final l0 session;
    public final String timerName;
    public final d_2 generator;

    protected x(l0 session, String timerName, d_2 generator) {
        this.session = session;
        this.timerName = timerName;
        this.generator = generator;
    }

    /** The frame that carries payload. */
    public abstract r0 a(byte[] payload);
}
