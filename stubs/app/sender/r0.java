/* Stand-in for the websocket library's frame (see x): a = FIN, e = opcode, g = payload. */
package app.sender;

public class r0 {
    public boolean a;
    public int e;
    public byte[] g;

    /** A pong frame (opcode 10); an empty payload is sent as none. */
    public static r0 d(byte[] payload) {
        r0 frame = new r0();
        frame.a = true;
        frame.e = 10;
        frame.g = payload != null && payload.length == 0 ? null : payload;
        return frame;
    }
}
