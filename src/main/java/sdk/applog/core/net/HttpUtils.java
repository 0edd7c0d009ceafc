/*
 * Small helpers for the register request: a fresh JSON content-type header map on each call, URL
 * parsing, and a check of the answer's magic_tag.
 */
package sdk.applog.core.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        return headers;
    }

    public static URL toUrl(String url) throws MalformedURLException {
        return new URL(url);
    }

    /**
     * Throws when the answer is not one of the register server's, told by its magic_tag.
     */
    public static void validate(JSONObject response) throws JSONException {
        // optString gives an empty string when the key is absent, so an answer without a magic_tag
        // throws too, with null in the message.
        if (!"ss_app_log".equals(response.optString("magic_tag"))) {
            throw new JSONException("unexpected magic_tag: " + response.opt("magic_tag"));
        }
    }
}
