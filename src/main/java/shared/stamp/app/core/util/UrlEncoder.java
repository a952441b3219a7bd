/*
 * Encodes a value as UTF-8 form URL encoding; for example, "a b&c" becomes "a+b%26c".
 */
package shared.stamp.app.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlEncoder {
    /**
     * UTF-8 URL encoding; an absent value gives "".
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this line is not reached.
            throw new IllegalStateException(e);
        }
    }
}
