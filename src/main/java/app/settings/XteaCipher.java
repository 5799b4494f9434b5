/*
 * Decrypts a byte buffer with a key fixed at construction. The constructor packs the first 16 key
 * bytes into four little-endian ints. decrypt packs the data big-endian into ints and keeps the
 * first int as the plaintext length. It then runs 32 rounds on each following pair of ints in
 * place and copies that many bytes back out big-endian.
 */
package app.settings;

public class XteaCipher {

   public int[] key = new int[4];

   public byte[] decrypt(byte[] data) {
      // data.length must be a multiple of 4, or the packing loop writes past words; fewer than 4
      // bytes already fail at words[0]. For example, 12 bytes give wordCount 3.
      int wordCount = data.length / 4;
      int[] words = new int[wordCount];
      words[0] = 0;
      int shift = 24;
      int wordIndex = 0;

      // pack the input big-endian into 32-bit words
      for (int i = 0; i < data.length; ++i) {
         words[wordIndex] |= (data[i] & 255) << shift;
         if (shift == 0) {
            ++wordIndex;
            if (wordIndex < wordCount) {
               words[wordIndex] = 0;
            }

            shift = 24;
         } else {
            shift -= 8;
         }
      }

      // words[0] holds the plaintext length; the pairs after it are decrypted in place
      for (int first = 1; first < wordCount; first += 2) {
         int rounds = 32;
         int second = first + 1;
         int v0 = words[first];
         // sum grows by 1640531527 each round and wraps to 0 after 32 rounds, since −957401312 +
         // 32 × 1640531527 = 12 × 2^32.
         int sum = -957401312;
         int v1;

         for (v1 = words[second]; rounds > 0; rounds += -1) {
            int[] k = this.key;
            v1 -= ((v0 << 4) + k[2] ^ v0) + (v0 >>> 5 ^ sum) + k[3];
            v0 -= ((v1 << 4) + k[0] ^ v1) + (v1 >>> 5 ^ sum) + k[1];
            sum += 1640531527;
         }

         words[first] = v0;
         words[second] = v1;
      }

      // length must not exceed 4 × (wordCount − 1), and a negative value throws
      // NegativeArraySizeException. For example, length 5 takes all of words[1] plus the top byte
      // of words[2].
      int length = words[0];
      byte[] result = new byte[length];
      wordIndex = 1;
      int byteIndex = 0;

      for (int i = 0; i < length; ++i) {
         result[i] = (byte)(words[wordIndex] >> 24 - byteIndex * 8 & 255);
         ++byteIndex;
         if (byteIndex == 4) {
            ++wordIndex;
            byteIndex = 0;
         }
      }

      return result;
   }

   public XteaCipher(byte[] keyBytes) {
      if (keyBytes == null) {
         throw new RuntimeException("Invalid key: Key was null");
      } else if (keyBytes.length < 16) {
         throw new RuntimeException("Invalid key: Length was less than 16 bytes");
      } else {
         int word = 0;

         // little-endian key words from the first 16 bytes
         for (int index = 0; word < 4; ++word) {
            // Key bytes past the first 16 are ignored.
            this.key[word] = keyBytes[index] & 255 | (keyBytes[index + 1] & 255) << 8 | (keyBytes[index + 2] & 255) << 16 | (keyBytes[index + 3] & 255) << 24;
            index += 4;
         }

      }
   }
}
