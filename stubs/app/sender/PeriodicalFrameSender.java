/*
 * Stand-in for the websocket library's periodic frame sender that PingSender and PongSender extend
 * (the library's internals, which they copy): it keeps the websocket, the timer's name and the
 * payload generator, and builds each frame through createFrame(payload).
 */
package app.sender;

public abstract class PeriodicalFrameSender {
    public final WebSocket webSocket;
    public final String timerName;
    public final PayloadGenerator generator;

    protected PeriodicalFrameSender(WebSocket webSocket, String timerName, PayloadGenerator generator) {
        this.webSocket = webSocket;
        this.timerName = timerName;
        this.generator = generator;
    }

    /** The frame that carries payload. */
    public abstract WebSocketFrame createFrame(byte[] payload);
}
