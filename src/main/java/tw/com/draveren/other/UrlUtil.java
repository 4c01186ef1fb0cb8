/*
 * Builds request URLs with a query string from UrlParam pairs.
 */
package tw.com.draveren.other;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import tw.com.draveren.model.UrlParam;

public class UrlUtil {

    /**
     * Returns base + "?" + name=value pairs joined by "&", each value URL-encoded in UTF-8.
     */
    public static String genUrl(String base, List<UrlParam> params) {
        StringBuilder builder = new StringBuilder(base);
        String separator = "?";
        for (UrlParam param : params) {
            try {
                // Names go in as given and only values are encoded, so a space becomes + and @
                // becomes %40.
                builder.append(separator).append(param.getName()).append("=")
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            // The first pair gets ? and each later one &; for example, twid=A1 then
            // birthday=1990-01-01 give base?twid=A1&birthday=1990-01-01. An empty list returns
            // base unchanged.
            separator = "&";
        }
        return builder.toString();
    }
}
