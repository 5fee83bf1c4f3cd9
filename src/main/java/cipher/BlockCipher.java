package cipher;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in ECB mode over whole 8-byte blocks: the body encryption of the trading host
 * ("BlowFishECB" in app.http.AbstractApiRequest).
 */
public class BlockCipher {
    private final SecretKeySpec key;

    public BlockCipher(byte[] key) {
        this.key = new SecretKeySpec(key, "Blowfish");
    }

    public void encrypt(byte[] in, byte[] out) {
        run(Cipher.ENCRYPT_MODE, in, out);
    }

    public void decrypt(byte[] in, byte[] out) {
        run(Cipher.DECRYPT_MODE, in, out);
    }

    private void run(int mode, byte[] in, byte[] out) {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
            cipher.init(mode, key);
            cipher.doFinal(in, 0, in.length - in.length % 8, out, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
