/*
 * Tests MSMConfig against a settings.json in a JUnit temporary directory, driving it through load
 * and isLegacyEnabled and editing the file between reads. Both tests go through MSMConfig's static
 * methods, so each one starts by calling load for its own directory.
 */
package top.telrivik.mtrmsm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MSMConfigTest {
    @TempDir
    Path directory;
    /**
     * Starts at a fixed past time and climbs 1000 ms per write, e.g. 1,000,000,001,000 then
     * 1,000,000,002,000, so writes within the same second still differ.
     */
    private long time = 1_000_000_000_000L;

    private void write(String json) throws Exception {
        Path file = directory.resolve("settings.json");
        Files.writeString(file, json);
        // A new modification time each write, so every edit counts as a change.
        Files.setLastModifiedTime(file, FileTime.fromMillis(time += 1000));
    }

    @Test
    void settingsAreWrittenWithDefaultsAndReReadWhenEdited() throws Exception {
        MSMConfig.load(directory);
        // With no file present, load writes the default, enableLegacy true, in compact form.
        assertEquals("{\"enableLegacy\":true}", Files.readString(directory.resolve("settings.json")));
        assertTrue(MSMConfig.isLegacyEnabled());
        write("{\"enableLegacy\": false}");
        assertFalse(MSMConfig.isLegacyEnabled());
        write("{\"enableLegacy\": \"yes\"}");
        assertFalse(MSMConfig.isLegacyEnabled(), "a value that is not a boolean keeps the last one");
        write("{\"enableLegacy\":");
        assertFalse(MSMConfig.isLegacyEnabled(), "malformed JSON keeps the last value");
        Files.delete(directory.resolve("settings.json"));
        assertTrue(MSMConfig.isLegacyEnabled(), "a deleted file resets to enabled");
    }

    @Test
    void anExistingFileIsNeverOverwrittenOnLoad() throws Exception {
        write("{\"enableLegacy\": false}");
        MSMConfig.load(directory);
        assertFalse(MSMConfig.isLegacyEnabled());
        assertEquals("{\"enableLegacy\": false}", Files.readString(directory.resolve("settings.json")));
        // load(null) keeps the value read before.
        MSMConfig.load(null);
        assertFalse(MSMConfig.isLegacyEnabled());
    }
}
