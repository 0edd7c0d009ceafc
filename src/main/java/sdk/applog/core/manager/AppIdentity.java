/*
 * Wraps one mutable JSON header shared by everyone holding this object. getAppInfo hands out that
 * same object, getRegisterState reads the ids in it, and parseResponse writes new ids into it. The
 * state therefore moves from 0 to 2 only through parseResponse or direct puts on headerJson.
 */
package sdk.applog.core.manager;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's header (aid, app_name, channel, app_version, ...) and the ids that registration adds
 * to it.
 */
public class AppIdentity {
    public final JSONObject headerJson;

    public AppIdentity(JSONObject headerJson) {
        this.headerJson = headerJson;
    }

    /**
     * Returns the header, or null while it has no aid.
     */
    public JSONObject getAppInfo() {
        // The header itself is returned, not a copy, so changes made through it change the
        // identity.
        return TextUtils.isEmpty(headerJson.optString("aid")) ? null : headerJson;
    }

    /**
     * 0 without a device_id, 1 with a device_id but no install_id, 2 with both.
     */
    public int getRegisterState() {
        if (TextUtils.isEmpty(headerJson.optString("device_id"))) {
            return 0;
        }
        return TextUtils.isEmpty(headerJson.optString("install_id")) ? 1 : 2;
    }

    /**
     * Stores the ids of a register answer. Without both a device id and an install id nothing
     * changes and false is returned; otherwise the non-empty ids and register_time are stored.
     */
    public boolean parseResponse(JSONObject response, String deviceId, String installId,
                                 String ssid, String bdDid, String cd) throws JSONException {
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(installId)) {
            return false;
        }
        String[] keys = {"device_id", "install_id", "ssid", "bd_did", "cd"};
        String[] values = {deviceId, installId, ssid, bdDid, cd};
        for (int i = 0; i < keys.length; i++) {
            // Empty optional ids are skipped, so an answer without an ssid keeps any ssid stored
            // before. The device id and install id are always non-empty here.
            if (!TextUtils.isEmpty(values[i])) {
                headerJson.put(keys[i], values[i]);
            }
        }
        headerJson.put("register_time", System.currentTimeMillis());
        return true;
    }
}
