/*
 * Checks the request helpers that turn client input into levels, dimension choices, hex ids and
 * integers, and the HTTP status each refusal carries. The levels come from Webserver.getWorlds,
 * which the first test swaps for a fixed two-level list and then for an empty one, so the tests
 * depend on that static supplier.
 */
package top.telrivik.mtrmsm.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mtr.servlet.Webserver;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import top.telrivik.mtrmsm.http.HttpResponseStatus;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ApiSupportTest {
    /**
     * Runs the call, requires it to throw ApiSupport.ApiException, and returns that exception's
     * status so each refusal can be compared by status alone.
     */
    private static HttpResponseStatus refusal(Runnable call) {
        return assertThrows(ApiSupport.ApiException.class, call::run).status;
    }

    @Test
    void levelsResolveByIndexFullIdOrPath() {
        Level overworld = new ServerLevel(new ResourceLocation("minecraft:overworld"));
        Level nether = new ServerLevel(new ResourceLocation("minecraft:the_nether"));
        // List order sets the indexes: "0" is the overworld and "1" is the nether.
        Webserver.getWorlds = () -> List.of(overworld, nether);
        // A blank name picks the first level.
        assertSame(overworld, ApiSupport.resolveLevel(" "));
        assertSame(nether, ApiSupport.resolveLevel("1"));
        // Full ids match without regard to case.
        assertSame(nether, ApiSupport.resolveLevel("MINECRAFT:THE_NETHER"));
        assertSame(overworld, ApiSupport.resolveLevel("overworld"));
        // Index 2 is past the end of a two-level list, and "end" matches no id or path, so both
        // are bad requests.
        assertEquals(HttpResponseStatus.BAD_REQUEST, refusal(() -> ApiSupport.resolveLevel("2")));
        assertEquals(HttpResponseStatus.BAD_REQUEST, refusal(() -> ApiSupport.resolveLevel("end")));
        // With no levels at all, even a blank name is refused as unavailable rather than as a bad
        // request.
        Webserver.getWorlds = ArrayList::new;
        assertEquals(HttpResponseStatus.SERVICE_UNAVAILABLE, refusal(() -> ApiSupport.resolveLevel("")));
    }

    @Test
    void dimensionNamesValidateByIndexIdOrPathAndAnEmptyListRefusesAll() {
        List<String> names = List.of("minecraft:overworld", "minecraft:the_nether");
        // A null name means no dimension was asked for, and it passes.
        assertDoesNotThrow(() -> ApiSupport.validateDimension(null, names));
        assertDoesNotThrow(() -> ApiSupport.validateDimension("1", names));
        assertDoesNotThrow(() -> ApiSupport.validateDimension("The_Nether", names));
        // A negative index is refused, and a bare namespace such as "minecraft" matches neither an
        // id nor a path.
        assertEquals(HttpResponseStatus.BAD_REQUEST, refusal(() -> ApiSupport.validateDimension("-1", names)));
        assertEquals(HttpResponseStatus.BAD_REQUEST, refusal(() -> ApiSupport.validateDimension("minecraft", names)));
        assertEquals(HttpResponseStatus.SERVICE_UNAVAILABLE, refusal(() -> ApiSupport.validateDimension(null, List.of())));
    }

    @Test
    void hexIdsAreUnsignedNonZeroDistinctAndCapped() {
        // Surrounding spaces are trimmed and a 0x prefix is accepted: 0x1A gives 26.
        assertEquals(26L, ApiSupport.parseHexId(" 0x1A "));
        // Sixteen f digits are read as an unsigned value, so the result is the long with every bit
        // set, which is -1.
        assertEquals(-1L, ApiSupport.parseHexId("ffffffffffffffff"));
        // A sign or a non-hex string yields 0, the value that marks an id as unusable.
        assertEquals(0L, ApiSupport.parseHexId("-1"));
        assertEquals(0L, ApiSupport.parseHexId("zz"));
        // Duplicates, zero, the object and "x" are dropped; the bare number 3 is read as hex;
        // first-seen order is kept, giving 2, 1, 3.
        JsonObject body = JsonParser.parseString("{\"ids\":[\"2\",\"1\",\"2\",\"0\",{},\"x\",3]}").getAsJsonObject();
        assertEquals(List.of(2L, 1L, 3L), ApiSupport.readHexIds(body, "ids"));
        // Writes "1" and then 1 to 600 in hex; the hex for 1 repeats "1", so 600 distinct ids go
        // in and the cap keeps 512.
        StringBuilder many = new StringBuilder("{\"ids\":[\"1\"");
        for (int i = 1; i <= 600; i++) {
            many.append(",\"").append(Integer.toHexString(i)).append('"');
        }
        assertEquals(512, ApiSupport.readHexIds(JsonParser.parseString(many + "]}").getAsJsonObject(), "ids").size());
    }

    @Test
    void numbersFallBackToTheDefaultWhenMissingOrNotNumbers() {
        // Query values are parsed from strings, and a value that is not a number gives the
        // default.
        assertEquals(-3, ApiSupport.getInt(Map.of("n", "-3"), "n", 5));
        assertEquals(5, ApiSupport.getInt(Map.of("n", "x"), "n", 5));
        // A JSON null and an object fall back to the default, while the string "7" is parsed to 7.
        JsonObject body = JsonParser.parseString("{\"a\":null,\"b\":{},\"c\":\"7\"}").getAsJsonObject();
        assertEquals(5, ApiSupport.getInt(body, "a", 5));
        assertEquals(5, ApiSupport.getInt(body, "b", 5));
        assertEquals(7, ApiSupport.getInt(body, "c", 5));
    }
}
