/*
 * Turns a byte stream into a String.
 */
package tw.com.draveren.other;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtil {

    /**
     * Reads the whole stream and returns it as UTF-8 text.
     */
    public static String convertInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // Reads 1024-byte chunks until read returns -1 and decodes only at the end, so a UTF-8
        // character split across two chunks stays whole; the stream is closed after the last read.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
