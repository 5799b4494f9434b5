package app.sender;

/**
 * Reply sender registered under the tag "PongSender"; packet construction is left entirely to
 * r0.d.
 */
public class PongSender extends x {
    public PongSender(l0 session, d_2 boatInfo) {
        super(session, "PongSender", boatInfo);
    }

    @Override
    public r0 a(byte[] data) {
        return r0.d(data);
    }
}
