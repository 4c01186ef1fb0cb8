/*
 * Hashes text to the hex MD5 form used by login requests and the stored account.
 */
package tw.com.draveren.other;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtil {

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes of text.
     */
    public static String genMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255 so %02x always gives two digits;
                // for example, byte -1 becomes ff and byte 10 becomes 0a.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply MD5, so this is not expected to run.
            throw new RuntimeException(e);
        }
    }
}
