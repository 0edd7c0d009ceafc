/*
 * Bundles what a task needs into one object handed to its constructor. The references are fixed,
 * but the objects they point to, such as Environment's debug flag, stay mutable and are shared
 * with whoever built them.
 */
package app.register;

import android.content.Context;

import sdk.applog.core.manager.AppConfig;
import sdk.applog.core.manager.AppIdentity;

/**
 * What a task runs with: the caller's context, settings, identity and URLs.
 */
public class TaskContext {
    public final Context context;
    public final AppConfig config;
    public final AppIdentity identity;
    public final Environment environment;
    private final UrlConfig urlConfig;

    public TaskContext(Context context, AppConfig config, AppIdentity identity,
                       Environment environment, UrlConfig urlConfig) {
        this.context = context;
        this.config = config;
        this.identity = identity;
        this.environment = environment;
        this.urlConfig = urlConfig;
    }

    public UrlConfig getUrlConfig() {
        return urlConfig;
    }

    public static class Environment {
        /**
         * Starts false. RegisterTaskTest flips it on a live task and expects getIntervalMillis to
         * change at once.
         */
        public boolean debug;
    }

    /**
     * The server URIs, as the caller gives them.
     */
    public static class UrlConfig {
        private final String registerUri;

        public UrlConfig(String registerUri) {
            this.registerUri = registerUri;
        }

        public String getRegisterUri() {
            return registerUri;
        }
    }
}
