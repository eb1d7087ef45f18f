/*
 * End-to-end tests of the mod's web server through one example dedicated server process, started
 * once for the class and shared by every test. Tests call HTTP routes and write files under
 * config/mtrmsm in the host's game directory. Some of those writes stay in place for later tests,
 * such as the overridden index.html and the edited config.json. Methods without @Order run before
 * the AFK test, which is pinned last and waits until 61 s after startedAt.
 */
package top.telrivik.mtrmsm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server-side jobs, each through the example dedicated server with the mod and its mixins applied. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerJobsTest {
    private static ExampleHost server;
    /**
     * Taken before the host starts, so the last test's 61 s wait counts from before launch.
     */
    private static long startedAt;

    @BeforeAll
    static void start() throws Exception {
        startedAt = System.currentTimeMillis();
        server = ExampleHost.server(ExampleHost.freePort());
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Files of the mod's config directory, config/mtrmsm under the host's game directory.
     */
    private static Path config(String name) {
        return server.gameDirectory.resolve("config/mtrmsm").resolve(name);
    }

    private static String text(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    private static List<String> names(JsonArray objects) {
        List<String> names = new ArrayList<>();
        objects.forEach(object -> names.add(object.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    /** Jobs 1 and 10: only the dedicated server setup installs the vehicles.json provider. */
    @Test
    void dedicatedServerServesVehiclesFromVehiclesJson() throws Exception {
        // The reply must have the same count and the same first id as vehicles.json holds on disk.
        JsonArray vehicles = server.api("vehicles", null).getAsJsonObject("data").getAsJsonArray("vehicles");
        JsonArray file = JsonParser.parseString(Files.readString(config("vehicles.json"))).getAsJsonArray();
        assertEquals(file.size(), vehicles.size());
        assertEquals(file.get(0).getAsJsonObject().get("id"), vehicles.get(0).getAsJsonObject().get("id"));
    }

    /** Job 2: MTR's start with its port file starts this mod's server, beside its config directory. */
    @Test
    void webServerStartsOnMtrsPortFileWithItsConfigDirectory() throws Exception {
        // These three must exist in config/mtrmsm once the server is up.
        assertTrue(Files.isRegularFile(config("settings.json")));
        assertTrue(Files.isRegularFile(config("config.json")));
        assertTrue(Files.isDirectory(config("website")));
        // A second server started without a port file must write one holding 8888 within 30 s;
        // try-with-resources stops it afterwards.
        try (ExampleHost other = ExampleHost.serverWithoutPortFile(ExampleHost.freePort())) {
            Path portFile = other.gameDirectory.resolve("config/mtr_webserver_port.txt");
            // trim drops a trailing newline before comparing.
            ExampleHost.await("no port file written", () -> Files.exists(portFile) && Files.readString(portFile).trim().equals("8888"));
        }
    }

    /** Job 2: the rules of MSMWebServer.handle that come before any route. */
    @Test
    void handleAnswersPreflightAndRefusesBadRequests() throws Exception {
        // An OPTIONS preflight gets 204 No Content with a wildcard CORS origin.
        HttpResponse<byte[]> preflight = server.request("OPTIONS", "/mtr/api/map/arrivals", null);
        assertEquals(204, preflight.statusCode());
        assertEquals("*", preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        // PUT is refused with 405, even with a body.
        assertEquals(405, server.request("PUT", "/", "x").statusCode());
        // A path and query of 9004 characters gets 414.
        assertEquals(414, server.get("/?q=" + "a".repeat(9000)).statusCode());
        HttpResponse<byte[]> missing = server.get("/no/such/file.js");
        assertEquals(404, missing.statusCode());
        // Error replies carry the CORS header too.
        assertEquals("*", missing.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
    }

    /** Job 3. */
    @Test
    void configJsonIsServedAfterEditsAndRefusedWhenInvalid() throws Exception {
        HttpResponse<byte[]> initial = server.get("/config.json");
        assertEquals(200, initial.statusCode());
        // The default config.json is valid JSON with a dataUrl key.
        assertTrue(JsonParser.parseString(text(initial)).getAsJsonObject().has("dataUrl"));
        Files.writeString(config("config.json"), "{\"edited\": true}");
        // The edited text comes back byte for byte on the next request.
        assertEquals("{\"edited\": true}", text(server.get("/config.json")));
        Files.writeString(config("config.json"), "{\"broken\":");
        HttpResponse<byte[]> invalid = server.get("/config.json");
        // Invalid JSON gives 500, with the reason in the body.
        assertEquals(500, invalid.statusCode());
        assertTrue(text(invalid).contains("Invalid config.json"));
        // config.json takes no POST.
        assertEquals(405, server.request("POST", "/config.json", "{}").statusCode());
    }

    /** Job 4. */
    @Test
    void websiteServesTheBundledPageUnlessOverridden() throws Exception {
        HttpResponse<byte[]> bundled = server.get("/");
        // The empty path gets the bundled index.html, typed by StaticFiles.contentType from its
        // html extension.
        assertEquals("text/html; charset=utf-8", bundled.headers().firstValue("Content-Type").orElse(null));
        assertTrue(text(bundled).contains("stations-and-routes"));
        // A file in the override directory wins over the bundled one from the next request on; it
        // is left in place for later tests.
        Files.writeString(config("website/index.html"), "<p>override</p>");
        assertEquals("<p>override</p>", text(server.get("/")));
        // Neither root has missing.js, so StaticFiles returns false and the server answers 404.
        assertEquals(404, server.get("/missing.js").statusCode());
    }

    /** Job 5. */
    @Test
    void stationsAndRoutesForBothDimensionsByIndexAndName() throws Exception {
        // No parameter, index 0, the short name and the full name all mean the overworld.
        for (String dimension : new String[]{"", "?dimension=0", "?dimension=overworld", "?dimension=minecraft:overworld"}) {
            JsonObject data = server.api("stations-and-routes" + dimension, null).getAsJsonObject("data");
            assertTrue(names(data.getAsJsonArray("stations")).contains("Central"), dimension);
            assertEquals("[\"minecraft:overworld\",\"minecraft:the_nether\"]", data.get("dimensions").toString());
        }
        for (String dimension : new String[]{"1", "the_nether"}) {
            JsonObject data = server.api("stations-and-routes?dimension=" + dimension, null).getAsJsonObject("data");
            // The nether has exactly these two stations, in this order.
            assertEquals(List.of("Nether Hub", "Fortress"), names(data.getAsJsonArray("stations")));
        }
        // The first route has three stations and so two gaps, each with one length of 300.0 and
        // one speed limit of 160.
        JsonObject route = server.api("stations-and-routes", null).getAsJsonObject("data").getAsJsonArray("routes").get(0).getAsJsonObject();
        assertEquals(3, route.getAsJsonArray("stations").size());
        assertEquals("[300.0,300.0]", route.get("lengths").toString());
        assertEquals("[160,160]", route.get("speedLimits").toString());
        // An unknown dimension sets code 400 in the envelope.
        assertEquals(400, server.api("stations-and-routes?dimension=nowhere", null).get("code").getAsInt());
    }

    /** Job 5: the same data for HEAD, POST and a client that accepts gzip. */
    @Test
    void stationsAndRoutesAnswersHeadPostAndGzip() throws Exception {
        // With Accept-Encoding gzip, the reply is marked gzip and unzips to the same data.
        HttpResponse<byte[]> gzipped = server.get("/mtr/api/map/stations-and-routes?dimension=1", "Accept-Encoding", "gzip");
        assertEquals("gzip", gzipped.headers().firstValue("Content-Encoding").orElse(null));
        String unzipped = new String(new GZIPInputStream(new ByteArrayInputStream(gzipped.body())).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(unzipped.contains("Nether Hub"));
        HttpResponse<byte[]> head = server.request("HEAD", "/mtr/api/map/stations-and-routes?dimension=1", null);
        assertEquals(200, head.statusCode());
        // HEAD gives the status of a GET with an empty body; dimension 7 does not exist, so that
        // HEAD gets 400.
        assertEquals(0, head.body().length);
        assertEquals(400, server.request("HEAD", "/mtr/api/map/stations-and-routes?dimension=7", null).statusCode());
        // A POST with a body of {} answers like a GET.
        assertEquals(200, server.api("stations-and-routes?dimension=1", "{}").get("code").getAsInt());
    }

    /** Jobs 6 and 11: MTR's schedules per platform, tied to the trains that the tracker follows. */
    @Test
    void arrivalsAreRealtimeWithDeviationAndCars() throws Exception {
        // Stations 1 and 3, with at most one arrival per platform.
        String body = "{\"stationIdsHex\":[\"1\",\"3\"],\"maxCountPerPlatform\":1}";
        // Polled, since the first answers may be empty or not yet realtime.
        JsonArray arrivals = server.awaitApi("arrivals", body, envelope -> {
            JsonArray list = envelope.getAsJsonObject("data").getAsJsonArray("arrivals");
            return list.size() > 0 && list.get(0).getAsJsonObject().get("realtime").getAsBoolean();
        }).getAsJsonObject("data").getAsJsonArray("arrivals");
        Set<String> platforms = new HashSet<>();
        for (JsonElement element : arrivals) {
            JsonObject arrival = element.getAsJsonObject();
            // Set.add returns false for a platform already seen, so two arrivals on one platform
            // fail here.
            assertTrue(platforms.add(arrival.get("platformId").getAsString()), "one arrival per platform");
            assertTrue(arrival.get("realtime").getAsBoolean());
            assertTrue(arrival.has("deviation"));
            int cars = arrival.getAsJsonArray("cars").size();
            assertTrue(cars == 4 || cars == 6, "cars " + cars);
            assertEquals("sp1900", arrival.getAsJsonArray("cars").get(0).getAsJsonObject().get("vehicleId").getAsString());
        }
        // Hex 65, 66 and 12D are platforms 101, 102 and 301.
        assertEquals(Set.of("0000000000000065", "0000000000000066", "000000000000012D"), platforms);
    }

    /** Job 7. */
    @Test
    void departuresGroupOffsetsByDeviationPerRoute() throws Exception {
        // Polled until the first route has at least one departure group.
        JsonArray routes = server.awaitApi("departures", null, envelope -> envelope.getAsJsonObject("data").getAsJsonArray("departures")
                .get(0).getAsJsonObject().getAsJsonArray("departures").size() > 0).getAsJsonObject("data").getAsJsonArray("departures");
        // Hex 3E9 is route 1001.
        assertEquals("00000000000003E9", routes.get(0).getAsJsonObject().get("id").getAsString());
        // Long.MIN_VALUE lets the first group pass; each later deviation must be strictly larger,
        // so the groups are sorted and no deviation repeats.
        long previousDeviation = Long.MIN_VALUE;
        for (JsonElement group : routes.get(0).getAsJsonObject().getAsJsonArray("departures")) {
            long deviation = group.getAsJsonObject().get("deviation").getAsLong();
            assertTrue(deviation > previousDeviation);
            previousDeviation = deviation;
        }
    }

    /** Job 8. */
    @Test
    void clientsShowTheStationUnderAPlayerAndTheRouteARiderIsOn() throws Exception {
        // Alice is first in the list and Bob second.
        JsonArray clients = server.api("clients", null).getAsJsonObject("data").getAsJsonArray("clients");
        JsonObject alice = clients.get(0).getAsJsonObject();
        assertEquals("Alice", alice.get("name").getAsString());
        assertEquals("0000000000000001", alice.get("stationId").getAsString());
        // A player who is not riding has no routeId key at all.
        assertFalse(alice.has("routeId"));
        JsonObject bob = clients.get(1).getAsJsonObject();
        // Bob rides route 1001 or 1002, hex 3E9 or 3EA.
        assertTrue(Set.of("00000000000003E9", "00000000000003EA").contains(bob.get("routeId").getAsString()));
        assertTrue(bob.has("routeStationId1"));
        assertFalse(bob.get("afk").getAsBoolean());
    }

    /** Job 9. */
    @Test
    void directionsIsTheFixedEmptyAnswer() throws Exception {
        JsonObject data = server.api("directions", null).getAsJsonObject("data");
        assertEquals(0, data.getAsJsonArray("connections").size());
        assertEquals(0, data.get("longestPathFindingTime").getAsInt());
    }

    /** Job 13: console lines stand for a player's edits in MTR's GUI. */
    @Test
    void recentUpdatesListConsoleEdits() throws Exception {
        // Empty before any edit in this run.
        assertEquals(0, server.api("recent-updates", null).getAsJsonArray("data").size());
        Thread.sleep(500);
        // Expected: station 2 reported as an update, station 9 as an add, and route 1003, hex 3EB,
        // as a delete.
        server.console("update Alice station 2 255 Harbour Front");
        server.console("update Alice station 9 100 New Town");
        server.console("delete Alice route 1003");
        // At least three, checked by set membership, so extra events and their order do not
        // matter.
        JsonArray events = server.awaitApi("recent-updates", null, envelope -> envelope.getAsJsonArray("data").size() >= 3).getAsJsonArray("data");
        Set<String> seen = new HashSet<>();
        // Each event becomes "entity_type operation entity_id", e.g. "station add
        // 0000000000000009".
        events.forEach(event -> seen.add(event.getAsJsonObject().get("entity_type").getAsString() + " " + event.getAsJsonObject().get("operation").getAsString()
                + " " + event.getAsJsonObject().get("entity_id").getAsString()));
        assertTrue(seen.containsAll(Set.of("station update 0000000000000002", "station add 0000000000000009", "route delete 00000000000003EB")), seen.toString());
    }

    /** Job 14. */
    @Test
    void legacyServesTheOldMapUntilDisabled() throws Exception {
        // /legacy without the slash redirects to /legacy/ with 302.
        HttpResponse<byte[]> redirect = server.get("/legacy");
        assertEquals(302, redirect.statusCode());
        assertEquals("/legacy/", redirect.headers().firstValue("Location").orElse(null));
        assertTrue(text(server.get("/legacy/")).contains("placeholder"));
        for (String path : new String[]{"data", "info", "delays"}) {
            // data, info and delays each return a JSON array of two entries.
            assertEquals(2, JsonParser.parseString(text(server.get("/legacy/" + path))).getAsJsonArray().size(), path);
        }
        JsonArray arrivals = JsonParser.parseString(text(server.get("/legacy/arrivals?stationId=1"))).getAsJsonArray();
        assertEquals("Airport Express", arrivals.get(0).getAsJsonObject().get("name").getAsString());
        assertTrue(JsonParser.parseString(text(server.get("/legacy/route"))).getAsJsonObject().has("start"));
        // Polled, as the new setting may not be seen at once; once it is off, both /legacy/data
        // and /legacy give 404.
        Files.writeString(config("settings.json"), "{\"enableLegacy\": false}");
        ExampleHost.await("legacy still served", () -> server.get("/legacy/data").statusCode() == 404);
        assertEquals(404, server.get("/legacy").statusCode());
        // Turned back on, again polled, so the server ends this test with legacy served.
        Files.writeString(config("settings.json"), "{\"enableLegacy\": true}");
        ExampleHost.await("legacy not served again", () -> server.get("/legacy/data").statusCode() == 200);
    }

    /** Job 12: runs last, a minute after the start, while Alice has not moved. */
    @Test
    @Order(Integer.MAX_VALUE)
    void aPlayerStandingStillTurnsAfkAfterAMinute() throws Exception {
        // Sleeps only what is left of 61 s since startedAt: at 40 s it sleeps 21 s, and past 61 s
        // Math.max makes it 0.
        Thread.sleep(Math.max(0, startedAt + 61_000 - System.currentTimeMillis()));
        // Polled until Alice, first in the list, is marked afk.
        JsonArray clients = server.awaitApi("clients", null, envelope -> envelope.getAsJsonObject("data").getAsJsonArray("clients")
                .get(0).getAsJsonObject().get("afk").getAsBoolean()).getAsJsonObject("data").getAsJsonArray("clients");
        assertFalse(clients.get(1).getAsJsonObject().get("afk").getAsBoolean(), "a rider moves with the train");
    }
}
