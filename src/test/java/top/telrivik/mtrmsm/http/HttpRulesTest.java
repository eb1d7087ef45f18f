/*
 * Each test feeds crafted input to a static helper and asserts the exact result. The envelope test
 * instead parses the spliced bytes and compares them with the JsonObject that envelope builds from
 * the same data.
 */
package top.telrivik.mtrmsm.http;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** HttpUtil's query, gzip and envelope rules, and MSMWebServer's port rule. */
class HttpRulesTest {
    @Test
    void queryKeepsLastDuplicateSplitsOnFirstEqualsAndKeepsMalformedEscapes() {
        // The doubled && and the trailing & leave empty segments, and a segment without = still
        // becomes a key.
        Map<String, String> query = HttpUtil.parseQuery("a=1&&a=2&flag&c=x=y&d=%zz&e=a+b%20c&");
        assertEquals("2", query.get("a"));
        assertEquals("", query.get("flag"));
        assertEquals("x=y", query.get("c"));
        // "%zz" is not a valid escape, so the raw text stays as the value rather than failing the
        // whole query.
        assertEquals("%zz", query.get("d"));
        // Both + and %20 decode to a space.
        assertEquals("a b c", query.get("e"));
        assertTrue(query.containsKey(""));
        assertTrue(HttpUtil.parseQuery(null).isEmpty());
    }

    @Test
    void gzipIsAcceptedByExplicitEntryFirstThenByTheLastWildcard() {
        // Names and the q parameter match regardless of case, and any q above zero counts as
        // accepted.
        assertTrue(HttpUtil.acceptsGzip("deflate, GZIP;Q=0.5"));
        // An explicit gzip;q=0 refuses gzip even though a later bare * would allow it.
        assertFalse(HttpUtil.acceptsGzip("gzip;q=0, *"));
        // An unparsable q counts as a refusal.
        assertFalse(HttpUtil.acceptsGzip("gzip;q=oops"));
        assertTrue(HttpUtil.acceptsGzip("br, *;q=0.5"));
        // When gzip is not named, the last wildcard decides: here the later * allows it, and in
        // the next case the later *;q=0 refuses it.
        assertTrue(HttpUtil.acceptsGzip("*;q=0, *"));
        assertFalse(HttpUtil.acceptsGzip("*, *;q=0"));
        assertFalse(HttpUtil.acceptsGzip("deflate"));
        assertFalse(HttpUtil.acceptsGzip(null));
    }

    @Test
    void splicedEnvelopeBytesMatchTheEnvelopeObject() {
        byte[] spliced = HttpUtil.envelopeBytes(HttpResponseStatus.OK, "arrivals", "{\"x\":[1,2]}".getBytes(StandardCharsets.UTF_8));
        JsonObject parsed = JsonParser.parseString(new String(spliced, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject expected = HttpUtil.envelope(HttpResponseStatus.OK, "arrivals", JsonParser.parseString("{\"x\":[1,2]}"));
        // currentTime is copied over because the two envelopes were stamped at different moments,
        // so the comparison covers every other field.
        expected.add("currentTime", parsed.get("currentTime"));
        assertEquals(expected, parsed);
        assertEquals("OK - arrivals", parsed.get("text").getAsString());
        // An empty message gives the status text alone with no " - " suffix, and null data becomes
        // JSON null.
        JsonObject empty = JsonParser.parseString(new String(HttpUtil.envelopeBytes(HttpResponseStatus.NOT_FOUND, "", null), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("Not Found", empty.get("text").getAsString());
        assertTrue(empty.get("data").isJsonNull());
    }

    @Test
    void onlyBodiesOfAtLeast512BytesArePrecompressed() throws Exception {
        // 511 bytes falls below the threshold and gives null. The 512-byte body must round-trip
        // through a real GZIPInputStream.
        assertNull(HttpUtil.gzipOrNull(new byte[511]));
        byte[] body = "x".repeat(512).getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(body, new GZIPInputStream(new ByteArrayInputStream(HttpUtil.gzipOrNull(body))).readAllBytes());
    }

    @Test
    void idsArePaddedUppercaseHexInTwosComplement() {
        // Always 16 digits, so -1 prints as its full 64-bit two's complement.
        assertEquals("00000000000000FF", HttpUtil.numberToPaddedHexString(255));
        assertEquals("FFFFFFFFFFFFFFFF", HttpUtil.numberToPaddedHexString(-1));
    }

    @Test
    void portIsTheTextsDigitsClampedOrTheDefault() {
        // Only the digits of the text count, so a newline or a stray letter is dropped. The result
        // is then held between 1025 and 65535, even for a digit run too long for a long. Text with
        // no digits, or null, gives 8888.
        assertEquals(8080, MSMWebServer.parsePort("8080\n"));
        assertEquals(8080, MSMWebServer.parsePort("80a80"));
        assertEquals(1025, MSMWebServer.parsePort("80"));
        assertEquals(65535, MSMWebServer.parsePort("99999999999999999999999999"));
        assertEquals(8888, MSMWebServer.parsePort("none"));
        assertEquals(8888, MSMWebServer.parsePort(null));
    }
}
