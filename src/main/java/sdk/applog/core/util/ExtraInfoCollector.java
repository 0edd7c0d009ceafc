/*
 * Fills two id fields of a device info object, one from the system settings and one from the app
 * identity.
 */
package sdk.applog.core.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import sdk.applog.core.manager.AppIdentity;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtraInfoCollector {
    /**
     * Adds the device's android_id once, and the identity's device id as "did" each time it has
     * one.
     */
    public static void collect(Context context, JSONObject info, AppIdentity identity) throws JSONException {
        if (!info.has("android_id")) {
            // When the platform returns null, put leaves the key out, so the next call tries
            // again.
            info.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        String deviceId = identity.headerJson.optString("device_id");
        if (!TextUtils.isEmpty(deviceId)) {
            info.put("did", deviceId);
        }
    }
}
