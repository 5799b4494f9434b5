package app.sender;

/**
 * Reply sender registered under the tag "PongSender"; packet construction is left entirely to
 * WebSocketFrame.createPongFrame.
 */
public class PongSender extends PeriodicalFrameSender {
    public PongSender(WebSocket session, PayloadGenerator generator) {
        super(session, "PongSender", generator);
    }

    @Override
    public WebSocketFrame createFrame(byte[] data) {
        return WebSocketFrame.createPongFrame(data);
    }
}
