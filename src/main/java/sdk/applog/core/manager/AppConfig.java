/*
 * Carries the caller's settings in one Settings object. It is created with the config and never
 * replaced, so every holder of the config sees later setter calls.
 */
package sdk.applog.core.manager;

import java.util.Map;

/**
 * The caller's configuration.
 */
public class AppConfig {
    public final Settings settings = new Settings();

    /**
     * The caller's choices; each stays at its default until its setter is called.
     */
    public static class Settings {
        private Map<String, String> commonHeader;
        private boolean antiCheatingEnable;

        public Map<String, String> getCommonHeader() {
            return commonHeader;
        }

        public void setCommonHeader(Map<String, String> commonHeader) {
            // Keeps the map itself, not a copy, so later changes to it are seen. Null, the
            // default, means there is no common header.
            this.commonHeader = commonHeader;
        }

        public boolean isAntiCheatingEnable() {
            return antiCheatingEnable;
        }

        public void setAntiCheatingEnable(boolean antiCheatingEnable) {
            this.antiCheatingEnable = antiCheatingEnable;
        }
    }
}
