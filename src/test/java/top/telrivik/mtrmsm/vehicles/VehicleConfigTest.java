/*
 * Loads the vehicle list from files in a temp folder and reads the static VehicleConfig.entries,
 * which each load call replaces. The first test covers the missing, broken, empty, minimal and
 * null cases. The second has another thread watch entries while one empty file is reloaded many
 * times.
 */
package top.telrivik.mtrmsm.vehicles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VehicleConfigTest {
    @TempDir
    Path directory;

    @Test
    void aMissingFileIsWrittenWithTheDefaultAndAnUnreadableOneGivesNoVehicles() throws Exception {
        // The "sub" folder does not exist yet, so load must create it and write the default list
        // there.
        Path file = directory.resolve("sub/vehicles.json");
        VehicleConfig.load(file);
        assertEquals("sp1900", VehicleConfig.entries.get(0).id);
        assertEquals(13209, VehicleConfig.entries.get(0).color);
        assertTrue(Files.readString(file).contains("\"transportMode\":\"TRAIN\""));
        // Truncated JSON and an empty file both leave an empty list, not the entries from the
        // previous load.
        Files.writeString(file, "[{\"id\":");
        VehicleConfig.load(file);
        assertTrue(VehicleConfig.entries.isEmpty());
        Files.writeString(file, "");
        VehicleConfig.load(file);
        assertTrue(VehicleConfig.entries.isEmpty());
        // An entry giving only id and name is accepted.
        Files.writeString(file, "[{\"id\":\"a\",\"name\":\"A\"}]");
        VehicleConfig.load(file);
        assertEquals("A", VehicleConfig.entries.get(0).name);
        // A null path also gives an empty list.
        VehicleConfig.load(null);
        assertTrue(VehicleConfig.entries.isEmpty());
    }

    @Test
    void aReaderNeverSeesANullListWhileAnEmptyFileIsReloaded() throws Exception {
        Path file = Files.writeString(directory.resolve("vehicles.json"), "");
        AtomicBoolean done = new AtomicBoolean();
        AtomicInteger nulls = new AtomicInteger();
        // Spins until done, counting every time it sees entries as null, which could happen if
        // load cleared the field before setting the new list.
        Thread reader = new Thread(() -> {
            while (!done.get()) {
                if (VehicleConfig.entries == null) {
                    nulls.incrementAndGet();
                }
            }
        });
        reader.start();
        // Up to 2,000 reloads, stopping early once a null has been seen.
        for (int i = 0; i < 2000 && nulls.get() == 0; i++) {
            VehicleConfig.load(file);
        }
        done.set(true);
        reader.join();
        assertEquals(0, nulls.get());
    }
}
