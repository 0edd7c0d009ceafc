/*
 * Merges one JSON object into another in place. The source's values overwrite keys already in the
 * target.
 */
package sdk.applog.core.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * Copies every key of from into to.
     */
    public static void copy(JSONObject to, JSONObject from) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.opt(key));
        }
    }
}
