/*
 * Builds and posts the device registration request, then hands the server's reply to the app
 * identity. performRegister starts from the identity's app info as the request header. When
 * anti-cheating reporting is on, it adds an "anti_cheating" object taken from the static
 * DeviceInfoCache.info, where most fields are filled once and reused on later calls while a few
 * are refreshed on every call. It then merges the common headers, tags and encodes the request,
 * posts it to the register URI, and passes the parsed ids to identity.parseResponse. The schedule
 * methods give a 6 or 12 hour period and pick a retry table by register state.
 */
package app.register;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import sdk.applog.core.device.DeviceInfoCache;
import sdk.applog.core.manager.AppConfig;
import sdk.applog.core.manager.AppIdentity;
import sdk.applog.core.net.HttpUtils;
import sdk.applog.core.net.UrlBuilder;
import sdk.applog.core.util.ExtraInfoCollector;
import sdk.applog.core.util.JsonUtils;
import sdk.applog.core.util.Logger;
import sdk.applog.core.util.cell.CellInfoCollector;

import com.bytedance.applog.AppLog;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTask extends NetworkTask {
    /**
     * Retry delays in milliseconds, returned by getRetryIntervals when the register state is 0:
     * fourteen steps rising from 10 seconds to 9 minutes.
     */
    public static final long[] initialRetryIntervals = {
            10 * 1000,
            10 * 1000,
            20 * 1000,

            20 * 1000,
            60 * 1000,
            60 * 1000,

            2 * 60 * 1000,
            2 * 60 * 1000,
            3 * 60 * 1000,

            3 * 60 * 1000,
            6 * 60 * 1000,
            6 * 60 * 1000,

            9 * 60 * 1000,
            9 * 60 * 1000
    };
    /**
     * Retry delays for register state 1 (and the fallback for unknown states): eight steps from 3
     * to 12 minutes.
     */
    public static final long[] shortRetryIntervals = {
            3 * 60 * 1000,
            3 * 60 * 1000,
            6 * 60 * 1000,

            6 * 60 * 1000,
            9 * 60 * 1000,
            9 * 60 * 1000,

            12 * 60 * 1000,
            12 * 60 * 1000
    };
    /**
     * Retry delays for register state 2: eleven steps from 1 to 9 minutes.
     */
    public static final long[] retryIntervals = {
            60 * 1000,
            60 * 1000,
            60 * 1000,

            2 * 60 * 1000,
            2 * 60 * 1000,
            3 * 60 * 1000,

            3 * 60 * 1000,
            6 * 60 * 1000,
            6 * 60 * 1000,

            9 * 60 * 1000,
            9 * 60 * 1000,
    };

    public RegisterTask(TaskContext taskContext) {
        super(taskContext);
        // registerTime comes from the identity's header JSON and is 0 when the key is missing.
        registerTime = taskContext.identity.headerJson.optLong("register_time", 0L);
    }

    @Override
    public boolean isEnabled() {
        // enable always
        return true;
    }

    @Override
    public String getTaskName() {
        return "register";
    }

    @Override
    public long getIntervalMillis() {
        // The period is in milliseconds: 6 * 3600 * 1000 = 21,600,000 (6 hours) in debug, and
        // 43,200,000 (12 hours) otherwise.
        if (taskContext.environment.debug) {
            return 6 * 3600 * 1000L;
        } else {
            return 12 * 3600 * 1000L;
        }
    }



    @Override
    public long[] getRetryIntervals() {
        // Any state other than 0, 1 or 2 logs a message and falls through to shortRetryIntervals.
        switch (taskContext.identity.getRegisterState()) {
            case 0:
                return initialRetryIntervals;
            case 1:
                return shortRetryIntervals;
            case 2:
                return retryIntervals;
        }

        Logger.log("U SHALL NOT PASS!", null);
        return shortRetryIntervals;
    }

    /**
     * Returns false when there is no app info or no parsable reply, and otherwise returns whatever
     * identity.parseResponse decides. A JSONException from building the request propagates to the
     * caller.
     */
    @Override
    public boolean performRegister() throws JSONException {
        JSONObject request = new JSONObject();


        AppIdentity identity = taskContext.identity;
        AppConfig config = taskContext.config;

        JSONObject header = identity.getAppInfo();
        if (header != null) {
            Map<String, String> commonHeader = config.settings.getCommonHeader();

            // Working on a copy whenever extra keys may be added keeps anti_cheating and the
            // common-header keys out of the object that getAppInfo returned. Without either
            // feature, the app info object is sent as is.
            boolean addHeader = (config.settings.isAntiCheatingEnable() && AppLog.reportPhoneDetailInfo()) || commonHeader != null;
            JSONObject requestHeader;
            if (addHeader) { // extra fields go into a copy of the app info
                requestHeader = new JSONObject();
                JsonUtils.copy(requestHeader, header);
            } else {
                requestHeader = header;
            }

            Context context;
            // Collection needs both flags plus a non-null context; the assignment inside the
            // condition only runs once the two flags have passed.
            if (config.settings.isAntiCheatingEnable()
                    && AppLog.reportPhoneDetailInfo()
                    && (context = taskContext.context) != null) {
                Context applicationContext = context.getApplicationContext();
                try {
                    // DeviceInfoCache.info is static and created lazily, so every field guarded by
                    // has() below is computed once and then reused on later registrations.
                    if (DeviceInfoCache.info == null) {
                        DeviceInfoCache.info = new JSONObject();
                    }

                    // If the class cannot be loaded, systemProperties stays null and each lookup
                    // below throws, which the generic catch turns into an empty string.
                    Class<?> systemProperties = null;
                    try {
                        systemProperties = Class.forName("android.os.SystemProperties");
                    } catch (ClassNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    if (!DeviceInfoCache.info.has("band")) {
                        String baseBand;
                        try {
                            // An IllegalArgumentException is rethrown rather than mapped to "". It
                            // reaches the outer Throwable catch and ends collection for this call.
                            baseBand = (String)systemProperties.getMethod("get", String.class).invoke(null,"gsm.version.baseband");
                        } catch (IllegalArgumentException ex) {
                            throw ex;
                        } catch (Exception ex) {
                            baseBand = "";
                        }
                        DeviceInfoCache.put(DeviceInfoCache.info, "band", baseBand);
                    }

                    if (!DeviceInfoCache.info.has("props")) {
                        JSONObject jsonObject = new JSONObject();
                        // Each listed property is read by name into a fresh object. That object is
                        // stored under "props" only after the loop, so a rethrown
                        // IllegalArgumentException leaves "props" absent and the whole read is
                        // repeated on the next call.
                        for(String key : new String[]{"gsm.version.baseband", "ro.debuggable", "ro.serialno",  "ro.boot.hardware", "ro.build.tags", "ro.build.date.utc", "ro.product.name", "gsm.network.type", "gsm.sim.state",  "persist.sys.country",  "persist.sys.language", "sys.usb.state", "net.dns1", "net.hostname", "net.eth0.gw", "net.gprs.local-ip"}) {
                            String value;
                            try {
                                value = (String)systemProperties.getMethod("get", String.class).invoke(null,key);
                            } catch (IllegalArgumentException ex) {
                                throw ex;
                            } catch (Exception ex) {
                                value = "";
                            }
                            DeviceInfoCache.put(jsonObject, key, value);
                        }
                        DeviceInfoCache.info.put("props", jsonObject);
                    }

                    // Scan results are fetched on every call, but "aps" is replaced only when the
                    // list is non-empty. An empty or failed scan leaves the previous list in
                    // place.
                    List<ScanResult> scanResults = null;
                    if (applicationContext != null) {
                        try {
                            WifiManager wifiManager = (WifiManager)applicationContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            scanResults = wifiManager.getScanResults();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (scanResults != null && !scanResults.isEmpty()) {
                        JSONArray jsonArray = new JSONArray();
                        for (ScanResult scanResult : scanResults) {
                            JSONObject apJson = new JSONObject();
                            // Each access point becomes one string: its BSSID, a comma, then its
                            // signal level.
                            apJson.put("ap", scanResult.BSSID + "," + scanResult.level);
                            jsonArray.put(apJson);
                        }

                        DeviceInfoCache.info.put("aps", jsonArray);
                    }

                    JSONArray cellsJsonArray = null;
                    if (applicationContext != null) {
                        try {
                            cellsJsonArray = CellInfoCollector.collect(applicationContext);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // "cell" is overwritten only when the collector returns an array, so an
                    // earlier array survives a failed collection.
                    if (cellsJsonArray != null) {
                        DeviceInfoCache.info.put("cell", cellsJsonArray);
                    }

                    // "bssid" is written on every call, unlike "mac", "imsi" and "btmac", which
                    // get their values only when the key is absent.
                    DeviceInfoCache.put(DeviceInfoCache.info, "bssid", null);
                    if (!DeviceInfoCache.info.has("mac")) {
                        DeviceInfoCache.put(DeviceInfoCache.info, "mac", "02:00:00:00:00:00");
                    }
                    if (!DeviceInfoCache.info.has("imsi")) {
                        DeviceInfoCache.put(DeviceInfoCache.info, "imsi", null);
                    }

                    // "t" records the collection time in milliseconds and is refreshed on each
                    // call, so it dates the current snapshot even though most fields are older.
                    DeviceInfoCache.info.put("t", System.currentTimeMillis());
                    if (!DeviceInfoCache.info.has("cpuModel")) {
                        try {
                            DeviceInfoCache.put(DeviceInfoCache.info, "cpuModel", DeviceInfoCache.getCpuModel());
                        } catch (Exception ex) {
                        }
                    }

                    if (!DeviceInfoCache.info.has("btmac")) {
                        DeviceInfoCache.put(DeviceInfoCache.info, "btmac", null);
                    }

                    if (!DeviceInfoCache.info.has("boot")) {
                        // Milliseconds since boot at the first collection. The value is kept
                        // afterwards, so it does not advance with later registrations.
                        DeviceInfoCache.info.put("boot", SystemClock.elapsedRealtime());
                    }

                    // the connection info is only kept while wifi is connected and has an SSID
                    WifiInfo wifiInfo = null;
                    if (applicationContext != null) {
                        try {
                            WifiManager wifiManager = (WifiManager)applicationContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                            ConnectivityManager connectivityManager = (ConnectivityManager)applicationContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            if (networkInfo.getState() == NetworkInfo.State.CONNECTED && connectionInfo.getSSID() != null) {
                                wifiInfo = connectionInfo;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    String ssid = null;
                    if (wifiInfo != null) {
                        ssid = wifiInfo.getSSID();
                    }
                    // An empty or missing SSID leaves any earlier "ssid" value untouched.
                    if (!TextUtils.isEmpty(ssid)) {
                        DeviceInfoCache.info.put("ssid", ssid);
                    }

                    if (!DeviceInfoCache.info.has("mem")) {
                        long memory = DeviceInfoCache.getMemory();
                        // A negative result from getMemory is treated as unavailable, and "mem"
                        // stays absent so it is retried next time.
                        if (memory >= 0L) {
                            DeviceInfoCache.info.put("mem", memory);
                        }
                    }
                    if (!DeviceInfoCache.info.has("cpuFreq")) {
                        String cpuMaxFreq = DeviceInfoCache.getCpuMaxFreq();
                        String cpuMinFreq = DeviceInfoCache.getCpuMinFreq();
                        // Written as "max - min" when at least one of the two is non-empty;
                        // otherwise "cpuFreq" stays absent and is retried.
                        if (!TextUtils.isEmpty(cpuMaxFreq) || !TextUtils.isEmpty(cpuMinFreq)) {
                            DeviceInfoCache.info.put("cpuFreq", cpuMaxFreq + " - " + cpuMinFreq);
                        }
                    }

                    if (!DeviceInfoCache.info.has("brand")) {
                        DeviceInfoCache.info.put("brand", Build.BRAND);
                    }

                    // "proc" ends up as an empty string when no running process matches this pid,
                    // and as null when there is no context or the lookup throws.
                    if (!DeviceInfoCache.info.has("proc")) {
                        String processName;
                        if (applicationContext != null) {
                            processName = "";
                            try {
                                int myPid = android.os.Process.myPid();
                                ActivityManager activityManager = (ActivityManager)applicationContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                                Iterator<ActivityManager.RunningAppProcessInfo> iterator = activityManager.getRunningAppProcesses().iterator();
                                while (iterator.hasNext()) {
                                    ActivityManager.RunningAppProcessInfo processInfo = iterator.next();
                                    if (processInfo.pid == myPid) {
                                        processName = processInfo.processName;
                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                                processName = null;
                            }
                        } else {
                            processName = null;
                        }

                        DeviceInfoCache.put(DeviceInfoCache.info, "proc", processName);
                    }

                    // SIM_STATE_UNKNOWN is sent when no context or telephony service is available.
                    int simState = TelephonyManager.SIM_STATE_UNKNOWN;
                    if (applicationContext != null) {
                        TelephonyManager telephonyManager;
                        if ((telephonyManager = (TelephonyManager)applicationContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)) != null) {
                            simState = telephonyManager.getSimState();
                        }
                    }

                    DeviceInfoCache.info.put("sim", simState);
                    if (!DeviceInfoCache.info.has("cpi_abi2")) {
                        // On API 21 and above all supported ABIs are joined with commas; earlier
                        // versions store the single Build.CPU_ABI.
                        DeviceInfoCache.info.put("cpi_abi2", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? TextUtils.join(",", Build.SUPPORTED_ABIS) : Build.CPU_ABI);
                    }

                    // The four build fields are written together, guarded only by the "diaplay"
                    // key, so they are set once as a group.
                    if (!DeviceInfoCache.info.has("diaplay")) {
                        DeviceInfoCache.info.put("diaplay", Build.DISPLAY);
                        DeviceInfoCache.info.put("manufacturer", Build.MANUFACTURER);
                        DeviceInfoCache.info.put("hardware", Build.HARDWARE);
                        DeviceInfoCache.info.put("product", Build.PRODUCT);
                    }

                    // ExtraInfoCollector receives the same shared info object and the identity, so
                    // anything it adds also persists across calls.
                    ExtraInfoCollector.collect(applicationContext, DeviceInfoCache.info, identity);

                    // The shared static object itself is attached under "anti_cheating". It is
                    // attached only when it holds at least one field.
                    if (DeviceInfoCache.info != null && DeviceInfoCache.info.length() > 0) {
                        try {
                            requestHeader.put("anti_cheating", DeviceInfoCache.info);
                        } catch (JSONException ignored) {
                        }
                    }
                } catch (Throwable t) {
                    // A Throwable anywhere in collection skips the remaining steps. The request is
                    // still sent, with "anti_cheating" only if it was attached before the failure.
                    t.printStackTrace();
                }
            }

            // Entries with null values are skipped. Keys that match app info keys overwrite them,
            // because the common headers are merged last.
            if (commonHeader != null) {
                Iterator<Map.Entry<String, String>> it = commonHeader.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    if (entry.getValue() != null)
                        requestHeader.put(entry.getKey(), entry.getValue());
                }
            }

            request.put("header", requestHeader);
        } else {
            Logger.log("U SHALL NOT PASS!", null);
            return false;
        }

        // The fixed tag and the generation time in milliseconds go beside "header" at the top
        // level of the request.
        request.put("magic_tag", "ss_app_log");
        request.put("_gen_time", System.currentTimeMillis());

        // perform http post
        String response = null;
        // getAppInfo is called again here, so the URL is built from the identity's current app
        // info and the register URI from the URL config.
        String realUrl = UrlBuilder.build(taskContext.context, identity.getAppInfo(),
                new StringBuilder(taskContext.getUrlConfig().getRegisterUri()), true);
        Map<String, String> headers = HttpUtils.getHeaders();
        try {
            // The request is turned into a string, encoded by DeviceInfoCache.encode, and posted
            // with the shared HTTP headers. Any exception leaves response null, which makes this
            // method return false.
            byte[] bytes = DeviceInfoCache.encode(String.valueOf(request));
            response = AppLog.getNetClient().post(HttpUtils.toUrl(realUrl),bytes,headers);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // PERFORM JSON PARSE
        JSONObject responseJSON = null;
        if (response != null) {
            try {
                // If the body is not valid JSON the constructor throws, responseJSON stays null,
                // and the method returns false.
                responseJSON = new JSONObject(response);
                HttpUtils.validate(responseJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String deviceId;
        String installId;
        String ssid;
        String bdDid;
        String cd;
        if (responseJSON != null) {
            // Each id defaults to an empty string when the reply lacks it. All five ids go to
            // identity.parseResponse, whose result becomes the task's success flag.
            deviceId = responseJSON.optString("device_id", "");
            installId = responseJSON.optString("install_id", "");
            ssid = responseJSON.optString("ssid", "");
            bdDid = responseJSON.optString("bd_did", "");
            cd = responseJSON.optString("cd", "");
            return identity.parseResponse(responseJSON, deviceId, installId, ssid, bdDid, cd);
        } else {
            return false;
        }

    }
}
