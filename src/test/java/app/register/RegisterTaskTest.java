/*
 * Drives RegisterTask end to end, with Robolectric shadows for the Android services and a loopback
 * RegisterServer that records every JSON body it receives. setUp builds a fresh identity and
 * server and resets the static fingerprint and phone-detail flag, since statics outlive a test.
 * Config and environment belong to the test instance, and single tests change them. Assertions
 * read the recorded request header to see what was sent, and the identity to see what was stored.
 */
package app.register;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.register.stub.RegisterServer;
import com.bytedance.applog.AppLog;
import sdk.applog.core.device.DeviceInfoCache;
import sdk.applog.core.manager.AppConfig;
import sdk.applog.core.manager.AppIdentity;
import sdk.applog.core.net.UrlBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;

@RunWith(RobolectricTestRunner.class)
public class RegisterTaskTest {
    private static final long HOUR = 3600 * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppConfig config = new AppConfig();
    private final TaskContext.Environment environment = new TaskContext.Environment();
    private RegisterServer server;
    private AppIdentity identity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so tests don't clash.
        server = new RegisterServer(0);
        identity = new AppIdentity(new JSONObject()
                .put("aid", 1234).put("app_name", "demo").put("channel", "store").put("app_version", "1.0"));
        // Both are static, so a test that filled or switched them would otherwise change the next
        // one.
        DeviceInfoCache.info = null;
        AppLog.setReportPhoneDetailInfo(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private RegisterTask task(String registerUri) {
        return new RegisterTask(new TaskContext(context, config, identity, environment,
                new TaskContext.UrlConfig(registerUri)));
    }

    private JSONObject sentHeader() {
        // Callers expect exactly one request, so a test that sends a second one clears requests
        // first.
        assertEquals(1, server.requests.size());
        return server.requests.get(0).optJSONObject("header");
    }

    /**
     * Starts a server only to get a free port and stops it at once, giving a URI where nothing
     * listens.
     */
    private String closedUri() throws Exception {
        RegisterServer closed = new RegisterServer(0);
        closed.stop();
        return closed.getRegisterUri();
    }

    @Test
    public void registerStoresAnsweredIdsAndWaitsAWholeInterval() throws Exception {
        RegisterTask task = task(server.getRegisterUri());

        long before = System.currentTimeMillis();
        long due = task.run();
        // The due time must lie twelve hours after the run. It is bracketed by the clock before
        // and after, because now is read inside run.
        assertTrue(due >= before + 12 * HOUR && due <= System.currentTimeMillis() + 12 * HOUR);
        assertEquals(2, identity.getRegisterState());
        assertEquals("1234", sentHeader().optString("aid"));
        // Anti-cheating is off by default, so no fingerprint is sent.
        assertFalse(sentHeader().has("anti_cheating"));
        assertFalse(identity.headerJson.optString("ssid").isEmpty());

        // Not due yet: nothing is sent, and the due time stays.
        assertEquals(due, task.run());
        assertEquals(1, server.requests.size());
    }

    @Test
    public void registerFailsWithoutAidOrServer() throws Exception {
        identity.headerJson.remove("aid");
        // Without an aid, no request leaves at all.
        assertFalse(task(server.getRegisterUri()).performRegister());
        assertTrue(server.requests.isEmpty());

        identity.headerJson.put("aid", 1234);
        // With an aid but nothing listening, performRegister must report false and leave the state
        // at 0.
        assertFalse(task(closedUri()).performRegister());
        assertEquals(0, identity.getRegisterState());
    }

    @Test
    public void commonHeaderOverridesAppInfoInTheRequestOnly() throws Exception {
        Map<String, String> commonHeader = new HashMap<>();
        commonHeader.put("channel", "beta");
        commonHeader.put("user_type", "7");
        // A null value must not replace the app's own app_name.
        commonHeader.put("app_name", null);
        config.settings.setCommonHeader(commonHeader);
        JSONObject appInfo = identity.getAppInfo();

        assertTrue(task(server.getRegisterUri()).performRegister());
        JSONObject header = sentHeader();
        assertEquals("beta", header.getString("channel"));
        assertEquals("7", header.getString("user_type"));
        assertEquals("demo", header.getString("app_name"));
        // appInfo is the identity's header itself, so these checks show that the overrides went
        // only into the sent request.
        assertEquals("store", appInfo.getString("channel"));
        assertFalse(appInfo.has("user_type"));
    }

    @Test
    public void fingerprintIsSentOnlyWithAntiCheatingAndPhoneDetail() throws Exception {
        ScanResult scanResult = new ScanResult();
        scanResult.BSSID = "aa:bb:cc:dd:ee:ff";
        scanResult.level = -50;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Collections.singletonList(scanResult));
        // The NR cell isn't handled by the collector, so the expected array below holds only the
        // LTE cell.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Arrays.asList(
                CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(7).setTac(8).build()).build(),
                CellInfoNrBuilder.newBuilder().build()));
        config.settings.setAntiCheatingEnable(true);

        assertTrue(task(server.getRegisterUri()).performRegister());
        JSONObject antiCheating = sentHeader().getJSONObject("anti_cheating");
        assertEquals("[{\"type\":\"lte\",\"ci\":7,\"tac\":8}]", antiCheating.getJSONArray("cell").toString());
        // Key names are checked exactly as the request spells them.
        for (String key : new String[]{"band", "props", "mac", "boot", "brand", "proc", "cpi_abi2", "diaplay", "sim", "t"}) {
            assertTrue(key, antiCheating.has(key));
        }
        assertEquals(Build.PRODUCT, antiCheating.getJSONObject("props").getString("ro.product.name"));
        // The ap entry joins the BSSID and the level with a comma.
        assertEquals("aa:bb:cc:dd:ee:ff,-50", antiCheating.getJSONArray("aps").getJSONObject(0).getString("ap"));
        assertFalse(identity.headerJson.has("anti_cheating"));

        server.requests.clear();
        // With phone detail off, the fingerprint is left out even though anti-cheating stays on.
        AppLog.setReportPhoneDetailInfo(false);
        assertTrue(task(server.getRegisterUri()).performRegister());
        assertFalse(sentHeader().has("anti_cheating"));
    }

    @Test
    public void scheduleFollowsRegisterStateAndHoldsTheLastRetryStep() throws Exception {
        RegisterTask task = task(closedUri());
        assertEquals(12 * HOUR, task.getIntervalMillis());
        // Debug cuts the interval from twelve to six hours on the same task.
        environment.debug = true;
        assertEquals(6 * HOUR, task.getIntervalMillis());

        long[] steps = RegisterTask.initialRetryIntervals;
        // Runs steps.length + 1 times against the closed server, so the last run checks that the
        // final step repeats. Each run tries again at once, because failures leave registerTime at
        // 0.
        for (int i = 0; i <= steps.length; i++) {
            long before = System.currentTimeMillis();
            long due = task.run();
            long step = steps[Math.min(i, steps.length - 1)];
            assertTrue("step " + i, due >= before + step && due <= System.currentTimeMillis() + step);
        }

        // The retry steps follow getRegisterState: initial at 0, short at 1 and regular at 2.
        assertArrayEquals(RegisterTask.initialRetryIntervals, task.getRetryIntervals());
        identity.headerJson.put("device_id", "1");
        assertArrayEquals(RegisterTask.shortRetryIntervals, task.getRetryIntervals());
        identity.headerJson.put("install_id", "2");
        assertArrayEquals(RegisterTask.retryIntervals, task.getRetryIntervals());
    }

    @Test
    public void answersWithoutBothIdsAndNonPlainAppInfoValuesAreLeftOut() throws Exception {
        // With an empty install id, parseResponse returns false and stores nothing, not even the
        // device id 5.
        assertFalse(identity.parseResponse(new JSONObject(), "5", "", "s", "b", "c"));
        assertFalse(identity.headerJson.has("device_id"));

        JSONObject appInfo = new JSONObject().put("aid", 1234).put("app_name", "my app&co")
                .put("anti_cheating", new JSONObject());
        // anti_cheating is an object and is left out. The space becomes %20 and the & becomes %26.
        assertEquals("http://h/r?aid=1234&app_name=my%20app%26co",
                UrlBuilder.build(context, appInfo, new StringBuilder("http://h/r"), true));
    }
}
