/*
 * Holds one boolean setting, enableLegacy, stored in settings.json inside a config directory. load
 * resolves that file, creates it with the setting set to true if it is absent, records its
 * modification time and reads it. After that, isLegacyEnabled compares the file's current
 * modification time with the recorded one on every call and rereads the file on any change, so
 * edits apply without calling load again. The state lives in static volatile fields and both
 * public methods are synchronized, so checking the time, recording it and updating the value
 * happen together. Read and parse errors are logged and the last known value is kept.
 */
package top.telrivik.mtrmsm;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class MSMConfig {
    private static final String FILE_NAME = "settings.json";
    private static final String ENABLE_LEGACY = "enableLegacy";
    private static final Gson GSON = new Gson();
    /**
     * Stays true until a file supplies a boolean, which is also what callers get if load was never
     * called or was given null.
     */
    private static volatile boolean legacyEnabled = true;
    private static volatile Path settingsFile;
    private static volatile long loadedModified = -1;

    private MSMConfig() {
    }

    public static synchronized void load(Path configDirectory) {
        // A null directory clears settingsFile, which stops isLegacyEnabled from checking the file
        // and leaves the current value in place.
        settingsFile = configDirectory == null ? null : configDirectory.resolve(FILE_NAME);
        if (settingsFile == null) {
            return;
        }

        try {
            if (!Files.exists(settingsFile)) {
                Files.createDirectories(configDirectory);
                JsonObject defaults = new JsonObject();
                defaults.addProperty(ENABLE_LEGACY, true);
                Files.write(settingsFile, GSON.toJson(defaults).getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            }
            loadedModified = lastModified(settingsFile);
            read(settingsFile);
        } catch (Exception e) {
            MTRModernSystemMap.LOGGER.error("Failed to read " + FILE_NAME + ", using defaults", e);
        }
    }

    public static synchronized boolean isLegacyEnabled() {
        Path file = settingsFile;
        if (file != null) {
            // Reload the settings whenever the file's modification time changes
            long modified = lastModified(file);
            if (modified != loadedModified) {
                // Recorded before reading, so a file that fails to parse is not reread on every
                // call, only after its next change.
                loadedModified = modified;
                try {
                    read(file);
                } catch (Exception e) {
                    MTRModernSystemMap.LOGGER.error("Failed to read " + FILE_NAME + ", keeping the last value", e);
                }
            }
        }
        return legacyEnabled;
    }

    private static void read(Path file) throws IOException {
        // A file deleted after load reaches here, because lastModified then returns 0, and the
        // setting falls back to true.
        if (!Files.exists(file)) {
            legacyEnabled = true;
            return;
        }

        JsonElement parsed = new JsonParser().parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        if (parsed.isJsonObject()) {
            final JsonElement value = parsed.getAsJsonObject().get(ENABLE_LEGACY);
            // A missing key, a non-object root or a non-boolean value leaves the previous setting
            // unchanged.
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                legacyEnabled = value.getAsBoolean();
            }
        }
    }

    private static long lastModified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (Exception ignored) {
            // 0 stands for a missing or unreadable file and still counts as a change from any real
            // timestamp.
            return 0;
        }
    }
}
