/*
 * Reads device facts from the Linux pseudo-files under /proc and /sys, and keeps a JSON
 * fingerprint in a static field shared by the whole process. read loads a file whole, and field
 * picks "name : value" lines out of the text. Each getter shows a missing file its own way:
 * getCpuModel throws, getMemory gives -1 and the frequency getters give an empty string.
 */
package sdk.applog.core.device;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device fingerprint, kept for the life of the process, and the readings that fill it.
 */
public class DeviceInfoCache {
    /**
     * Null until filled. RegisterTaskTest sets it back to null before each test so that every test
     * collects afresh.
     */
    public static JSONObject info;

    /**
     * As json.put: a null value leaves the key out.
     */
    public static void put(JSONObject json, String key, String value) throws JSONException {
        json.put(key, value);
    }

    /**
     * The Hardware line of /proc/cpuinfo, else its model name, else null.
     */
    public static String getCpuModel() throws IOException {
        String cpuInfo = read("/proc/cpuinfo");
        String hardware = field(cpuInfo, "Hardware");
        // A line "Hardware\t: X1" gives "X1". The model name is used only when no Hardware line
        // exists.
        return hardware != null ? hardware : field(cpuInfo, "model name");
    }

    /**
     * MemTotal of /proc/meminfo in bytes, -1 when it can't be read.
     */
    public static long getMemory() {
        try {
            String memTotal = field(read("/proc/meminfo"), "MemTotal");
            // A line "MemTotal:  3855000 kB" gives 3855000 * 1024 = 3947520000 bytes. The long
            // multiply keeps large sizes from overflowing.
            return memTotal == null ? -1L : Long.parseLong(memTotal.replace("kB", "").trim()) * 1024L;
        } catch (IOException | NumberFormatException ex) {
            return -1L;
        }
    }

    public static String getCpuMaxFreq() {
        return readOrEmpty("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
    }

    public static String getCpuMinFreq() {
        return readOrEmpty("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
    }

    /**
     * The request body's bytes: plain JSON in UTF-8.
     */
    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String readOrEmpty(String path) {
        try {
            return read(path).trim();
        } catch (IOException ex) {
            return "";
        }
    }

    private static String read(String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets its newline back, so that field can split the text again.
                text.append(line).append('\n');
            }
            return text.toString();
        }
    }

    /**
     * The value of the first "name : value" line with this name, or null.
     */
    private static String field(String text, String name) {
        for (String line : text.split("\n")) {
            int colon = line.indexOf(':');
            // colon > 0 skips lines with no colon or a leading one. Names are compared after
            // trimming, so tabs before the colon don't matter, and the first match wins.
            if (colon > 0 && line.substring(0, colon).trim().equals(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
