/*
 * Turns the plain values of an app info object into query parameters. It appends them in place to
 * the given StringBuilder, so the caller sees that builder changed as well.
 */
package sdk.applog.core.net;

import android.content.Context;
import android.net.Uri;

import java.util.Iterator;

import org.json.JSONObject;

public class UrlBuilder {
    /**
     * Appends the app info's plain values (strings, numbers, booleans) to the URL as query
     * parameters, URL-encoded when encode is true, and returns the URL.
     */
    public static String build(Context context, JSONObject appInfo, StringBuilder url, boolean encode) {
        char separator = url.indexOf("?") < 0 ? '?' : '&';
        Iterator<String> keys = appInfo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = appInfo.opt(key);
            // Nested objects, arrays and JSONObject.NULL fail these checks and are left out, as
            // anti_cheating is in RegisterTaskTest.
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                String text = String.valueOf(value);
                url.append(separator)
                        .append(encode ? Uri.encode(key) : key)
                        .append('=')
                        .append(encode ? Uri.encode(text) : text);
                separator = '&';
            }
        }
        return url.toString();
    }
}
