package top.telrivik.mtrmsm.vehicles;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import top.telrivik.mtrmsm.MTRModernSystemMap;
import top.telrivik.mtrmsm.http.MSMWebServer;

/**
 * Reads/writes {@code vehicles.json} in the config directory: a top-level list
 * of objects with {@code id}, {@code name}, {@code transportMode} and
 * {@code color}.
 *
 * <p>{@link #ensureLoaded()} re-reads the file whenever its modification time
 * changes.
 */
public class VehicleConfig {

    /**
     * Captures the generic element type so Gson builds VehicleEntry objects rather than untyped
     * maps.
     */
    private static final Type LIST_TYPE = new TypeToken<List<VehicleEntry>>() {}.getType();

    /**
     * Path and modification time of the last load; the time is 0 when the file could not be read.
     */
    private static Path path;
    private static long loadedModified;
    /** Last modification time whose parse failure was reported, to avoid log spam. */
    private static long lastErrorLoggedModified = -1;

    /** Replaced wholesale on every {@link #load(Path)} so callers never see a partial list. */
    public static volatile List<VehicleEntry> entries = new ArrayList<>();

    /**
     * Loads from the current config directory the first time it is called,
     * then again whenever the file's modification time changes. Any failure
     * escaping the load is swallowed.
     */
    public static synchronized void ensureLoaded() {
        try {
            final Path dir = MSMWebServer.instance().getConfigDirectory();
            if (dir == null) {
                return;
            }
            final Path file = dir.resolve("vehicles.json");
            final long modified = lastModified(file);
            // A reload is skipped only when both the path and the timestamp match, so a changed
            // config directory always forces one.
            if (file.equals(path) && modified == loadedModified) {
                return;
            }
            load(file);
            // Read again rather than reusing modified: load may have just created the default
            // file, and storing the earlier 0 would cause a reload on the next call.
            loadedModified = lastModified(file);
        } catch (Throwable ignored) {
        }
    }

    private static long lastModified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (Exception e) {
            // 0 marks a missing or unreadable file, so repeated checks of a missing file compare
            // equal.
            return 0L;
        }
    }

    /**
     * @param newPath config file to read from, or {@code null} to clear the list.
     *                If the file does not exist, a default {@code vehicles.json}
     *                is written to its location.
     */
    public static void load(Path newPath) {
        // Must be set before generateDefaultConfig, which writes to this field.
        path = newPath;
        if (newPath == null) {
            entries = new ArrayList<>();
            return;
        }
        if (!Files.exists(newPath)) {
            generateDefaultConfig();
        }
        try {
            final String json = new String(Files.readAllBytes(newPath), StandardCharsets.UTF_8);
            // Gson returns null for empty input, hence the check below.
            final List<VehicleEntry> loaded = MTRModernSystemMap.GSON.fromJson(json, LIST_TYPE);
            entries = loaded == null ? new ArrayList<>() : loaded;
            // Reset so that a later failure is reported even if its timestamp matches an earlier
            // one.
            lastErrorLoggedModified = -1;
        } catch (Exception e) {
            // Fall back to an empty list and report once per modification time.
            entries = new ArrayList<>();
            final long modified = lastModified(newPath);
            if (modified != lastErrorLoggedModified) {
                lastErrorLoggedModified = modified;
                System.err.println("[mtrmsm] Failed to read " + newPath + ", ignoring vehicles: " + e);
            }
        }
    }

    /** Writes a default {@code vehicles.json} to the currently loaded path. */
    public static void generateDefaultConfig() {
        if (path == null) {
            return;
        }
        final List<VehicleEntry> defaults = new ArrayList<>();
        defaults.add(new VehicleEntry("sp1900", "SP1900", "TRAIN", 13209));
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            // Overwrites any existing file. A failed write is ignored, and the read in load then
            // fails and falls back to an empty list.
            Files.write(
                    path,
                    MTRModernSystemMap.GSON.toJson(defaults).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING
            );
        } catch (Exception ignored) {
        }
    }
}
