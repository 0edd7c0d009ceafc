/*
 * Runs one RegisterTask twice against a live register server. After each run it prints the next
 * due time, the register state and the stored ids. The first run registers and fills the ids. The
 * second comes before the interval ends, so, as RegisterTaskTest shows, it sends nothing and
 * repeats the due time.
 */
package app.register;

import android.content.Context;

import sdk.applog.core.manager.AppConfig;
import sdk.applog.core.manager.AppIdentity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: an app's part in registering its device, against the register server stand-in
 * (see README.md). The README's test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterExample {
    @Test
    public void registerTwice() throws Exception {
        Context context = RuntimeEnvironment.getApplication().getApplicationContext();

        AppConfig config = new AppConfig();
        Map<String, String> commonHeader = new HashMap<>();
        commonHeader.put("user_type", "trial");
        // The null value stays in the map. RegisterTaskTest expects such values not to override
        // the app info.
        commonHeader.put("region", null);
        config.settings.setCommonHeader(commonHeader);
        config.settings.setAntiCheatingEnable(true);

        AppIdentity identity = new AppIdentity(new JSONObject()
                .put("aid", 1234).put("app_name", "demo").put("channel", "local").put("app_version", "1.0"));
        // The system property register.uri can point the run at another server.
        String registerUri = System.getProperty("register.uri", "http://127.0.0.1:9090/service/2/device_register/");
        TaskContext taskContext = new TaskContext(context, config, identity, new TaskContext.Environment(),
                new TaskContext.UrlConfig(registerUri));

        RegisterTask task = new RegisterTask(taskContext);
        for (int run = 1; run <= 2; run++) {
            long dueTime = task.run();
            // Rounds the wait to whole seconds, so 43199.6 s prints as 43200.
            System.out.println("run " + run + ": next due at " + dueTime + " (in " + Math.round((dueTime - System.currentTimeMillis()) / 1000.0) + " s)"
                    + ", register state " + identity.getRegisterState());
            for (String key : new String[]{"device_id", "install_id", "ssid", "bd_did", "cd"}) {
                System.out.println("  " + key + " = " + identity.headerJson.optString(key));
            }
        }
    }
}
