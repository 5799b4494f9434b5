/* Stand-in for the websocket library's frame (see PeriodicalFrameSender): FIN bit, opcode, payload. */
package app.sender;

public class WebSocketFrame {
    private boolean fin;
    private int opcode;
    private byte[] payload;

    public WebSocketFrame setFin(boolean fin) {
        this.fin = fin;
        return this;
    }

    public WebSocketFrame setOpcode(int opcode) {
        this.opcode = opcode;
        return this;
    }

    public WebSocketFrame setPayload(byte[] payload) {
        this.payload = payload;
        return this;
    }

    /** A pong frame (opcode 10); an empty payload is sent as none. */
    public static WebSocketFrame createPongFrame(byte[] payload) {
        return new WebSocketFrame().setFin(true).setOpcode(10)
                .setPayload(payload != null && payload.length == 0 ? null : payload);
    }
}
