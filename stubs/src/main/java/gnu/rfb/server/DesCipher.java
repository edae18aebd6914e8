// Stands in for the DES cipher class of the GNU RFB (VNC) server library, which no registry serves; the JDK's DES does the work.
package gnu.rfb.server;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES in the form VNC authentication uses: the password, cut or zero-padded to 8 bytes, is the
 * key with the bits of each byte mirrored; blocks of 8 bytes are processed one at a time.
 */
public class DesCipher
{
    private static final int BLOCK = 8;

    private final Cipher decryptor;

    public DesCipher(byte[] password)
    {
        byte[] key = new byte[BLOCK];
        for (int i = 0; i < BLOCK && i < password.length; i++)
        {
            key[i] = (byte) (Integer.reverse(password[i] & 0xff) >>> 24);
        }
        try
        {
            decryptor = Cipher.getInstance("DES/ECB/NoPadding");
            decryptor.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
        }
        catch (GeneralSecurityException ex)
        {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /**
     * Decrypts the 8-byte block at inOffset of in into out at outOffset.
     */
    public synchronized void decrypt(byte[] in, int inOffset, byte[] out, int outOffset)
    {
        try
        {
            decryptor.doFinal(in, inOffset, BLOCK, out, outOffset);
        }
        catch (GeneralSecurityException ex)
        {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }
}
