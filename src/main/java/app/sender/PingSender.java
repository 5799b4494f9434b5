package app.sender;

/**
 * Builds the outgoing ping packet; the session and boat info go to the base class under the tag
 * "PingSender".
 */
public class PingSender extends x {
    public PingSender(l0 session, d_2 boatInfo) {
        super(session, "PingSender", boatInfo);
    }

    @Override
    public r0 a(byte[] payload) {
        r0 packet = new r0();
        // Flag, type 9 and payload are set before the empty check, so only the payload may be
        // cleared afterwards.
        packet.a = true;
        packet.e = 9;
        packet.g = payload;

        // an empty payload is sent as no payload
        if (payload != null && payload.length == 0)
            packet.g = null;

        return packet;
    }
}
