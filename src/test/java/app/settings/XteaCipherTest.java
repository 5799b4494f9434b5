package app.settings;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

/**
 * Checks XteaCipher's decryption and key parsing against an encryptor kept in the test. The
 * encryptor writes the plaintext length as a big-endian word, then the zero-padded data encrypted
 * in 8-byte blocks, each through 32 rounds with the cipher's own key words.
 */
public class XteaCipherTest {

    private static final byte[] KEY = "0123456789abcdefXYZ".getBytes(StandardCharsets.US_ASCII);

    /** The inverse of XteaCipher's rounds: the length word, then the padded data in pairs. */
    private static byte[] encrypt(int[] k, byte[] plain) {
        // Rounds up to whole 8-byte blocks: 20 bytes become 3 blocks and 3 bytes become 1.
        int pairs = (plain.length + 7) / 8;
        // Bytes of the new buffer that the plaintext does not fill stay zero, and these zeros are
        // the padding.
        ByteBuffer padded = ByteBuffer.allocate(pairs * 8).put(plain);
        ByteBuffer out = ByteBuffer.allocate(4 + pairs * 8).putInt(plain.length);
        for (int p = 0; p < pairs; p++) {
            int v0 = padded.getInt(p * 8);
            int v1 = padded.getInt(p * 8 + 4);
            int sum = -957401312 + 32 * 1640531527;
            for (int r = 0; r < 32; r++) {
                sum -= 1640531527;
                v0 += ((v1 << 4) + k[0] ^ v1) + (v1 >>> 5 ^ sum) + k[1];
                v1 += ((v0 << 4) + k[2] ^ v0) + (v0 >>> 5 ^ sum) + k[3];
            }
            out.putInt(v0).putInt(v1);
        }
        return out.array();
    }

    @Test
    public void decryptsToTheLengthInTheFirstWordDroppingThePadding() {
        XteaCipher cipher = new XteaCipher(KEY);
        byte[] plain = "wind 25 kn, gusts 32".getBytes(StandardCharsets.US_ASCII);
        // cipher.key holds the int words the cipher derived, so both directions use the same key.
        assertArrayEquals(plain, cipher.decrypt(encrypt(cipher.key, plain)));
        byte[] shortPlain = {1, 2, 3};
        assertArrayEquals(shortPlain, cipher.decrypt(encrypt(cipher.key, shortPlain)));
    }

    @Test
    public void keyIsReadLittleEndianFromTheFirst16BytesAndMustHaveThem() {
        // The characters '0' to '3' are bytes 0x30 to 0x33, which read little-endian give
        // 0x33323130. The bytes after the sixteenth are not used.
        assertArrayEquals(new int[] {0x33323130, 0x37363534, 0x62613938, 0x66656463}, new XteaCipher(KEY).key);
        assertThrows(RuntimeException.class, () -> new XteaCipher(null));
        // Fifteen bytes is one short of the four key words.
        assertThrows(RuntimeException.class, () -> new XteaCipher(new byte[15]));
    }
}
