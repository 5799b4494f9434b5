package app.sender;

/**
 * Builds the outgoing ping packet; the websocket and the payload generator go to the base class
 * under the tag "PingSender".
 */
public class PingSender extends PeriodicalFrameSender {
    public PingSender(WebSocket session, PayloadGenerator generator) {
        super(session, "PingSender", generator);
    }

    @Override
    public WebSocketFrame createFrame(byte[] payload) {
        WebSocketFrame packet = new WebSocketFrame();
        // Flag, type 9 and payload are set before the empty check, so only the payload may be
        // cleared afterwards.
        packet.setFin(true);
        packet.setOpcode(9);
        packet.setPayload(payload);

        // an empty payload is sent as no payload
        if (payload != null && payload.length == 0)
            packet.setPayload(null);

        return packet;
    }
}
