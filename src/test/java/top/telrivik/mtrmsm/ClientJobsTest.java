/*
 * Runs one example server and one example client as separate processes for the whole class and
 * asks the client's web server for the map API. Before the client joins, start sends 160 nether
 * stations with random 200-letter names to the server console. It then waits until the client
 * answers for dimension 1 with code 200. Methods without @Order run before the request-limit test,
 * which is pinned to the end.
 */
package top.telrivik.mtrmsm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 15 and 16: the example client joins the example server; its own web server forwards the map
 * API through ClientSync to the server's SyncServer. Only the server has the nether's railway, so a
 * nether answer from the client came from the server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientJobsTest {
    /**
     * 160 names of 200 letters each make 32,000 characters of random text, enough for the gzipped
     * nether data to pass the 16 KiB asserted below.
     */
    private static final int EXTRA_STATIONS = 160;
    private static final List<String> EXTRA_NAMES = new ArrayList<>();
    private static ExampleHost server;
    private static ExampleHost client;

    @BeforeAll
    static void start() throws Exception {
        // One game port is picked before either host starts, so the client can be told where the
        // server listens.
        int gamePort = ExampleHost.freePort();
        server = ExampleHost.server(gamePort);
        // Nether stations with long random names, so the nether's map data is larger than one sync
        // chunk even when gzipped.
        Random random = new Random(7);
        for (int i = 0; i < EXTRA_STATIONS; i++) {
            StringBuilder name = new StringBuilder();
            // Seed 7 gives the same names on every run, and ints(200, 'a', 'z' + 1) draws 200
            // values from a to z inclusive.
            random.ints(200, 'a', 'z' + 1).forEach(letter -> name.append((char) letter));
            EXTRA_NAMES.add(name.toString());
            // Station ids run from 100000 to 100159, one console command each.
            server.console("update Carol station " + (100000 + i) + " 0 " + name);
        }
        client = ExampleHost.client(gamePort, "Steve");
        // awaitWebServer only waited for any HTTP answer, so this polls until the nether-by-index
        // call returns code 200.
        client.awaitApi("stations-and-routes?dimension=1", null, envelope -> envelope.get("code").getAsInt() == 200);
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        server.close();
    }

    private static List<String> stationNames(JsonObject envelope) {
        List<String> names = new ArrayList<>();
        envelope.getAsJsonObject("data").getAsJsonArray("stations").forEach(station -> names.add(station.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    @Test
    void stationsAndRoutesOfTheServerByDimensionNameAndIndex() throws Exception {
        JsonObject overworld = client.api("stations-and-routes", null);
        assertTrue(stationNames(overworld).containsAll(List.of("Central", "Harbour", "Airport")));
        // Compared as exact JSON text, so the two dimensions must come in this order.
        assertEquals("[\"minecraft:overworld\",\"minecraft:the_nether\"]", overworld.getAsJsonObject("data").get("dimensions").toString());
        // The nether is reached both by its unprefixed name and by index 1.
        for (String dimension : new String[]{"the_nether", "1"}) {
            assertTrue(stationNames(client.api("stations-and-routes?dimension=" + dimension, null)).contains("Nether Hub"), dimension);
        }
    }

    @Test
    void aResponseLargerThanOneChunkComesThrough() throws Exception {
        // Asks for gzip so the compressed body can be measured; over 16 KiB compressed is what
        // this test takes as more than one sync chunk.
        HttpResponse<byte[]> response = client.get("/mtr/api/map/stations-and-routes?dimension=the_nether", "Accept-Encoding", "gzip");
        assertTrue(response.body().length > 16 * 1024, "gzipped size " + response.body().length);
        // Finding every generated name in the unzipped JSON shows that all chunks arrived and were
        // joined.
        String json = new String(new GZIPInputStream(new ByteArrayInputStream(response.body())).readAllBytes(), StandardCharsets.UTF_8);
        for (String name : EXTRA_NAMES) {
            assertTrue(json.contains(name));
        }
    }

    @Test
    void arrivalsDeparturesAndRecentUpdatesComeFromTheServer() throws Exception {
        // Polled, since arrivals may be empty at first; the station id is sent as hex text, here
        // B.
        JsonArray arrivals = client.awaitApi("arrivals?dimension=the_nether", "{\"stationIdsHex\":[\"B\"]}",
                envelope -> envelope.getAsJsonObject("data").getAsJsonArray("arrivals").size() > 0).getAsJsonObject("data").getAsJsonArray("arrivals");
        assertEquals("Nether Shuttle", arrivals.get(0).getAsJsonObject().get("routeName").getAsString());
        JsonArray departures = client.api("departures?dimension=1", null).getAsJsonObject("data").getAsJsonArray("departures");
        // Hex 3F3 is route id 1011.
        assertEquals("00000000000003F3", departures.get(0).getAsJsonObject().get("id").getAsString());
        JsonObject recentUpdates = client.api("recent-updates?dimension=the_nether", null);
        assertEquals(200, recentUpdates.get("code").getAsInt());
        assertTrue(recentUpdates.get("data").isJsonArray());
    }

    @Test
    void anUnknownDimensionGivesAnErrorEnvelope() throws Exception {
        JsonObject envelope = client.api("stations-and-routes?dimension=nowhere", null);
        assertEquals(400, envelope.get("code").getAsInt());
        // The text is the status description, a dash and then the reason.
        assertEquals("Bad Request - Invalid dimension: nowhere", envelope.get("text").getAsString());
    }

    @Test
    void vehiclesListTheClientsTrainTypes() throws Exception {
        List<String> ids = new ArrayList<>();
        client.api("vehicles", null).getAsJsonObject("data").getAsJsonArray("vehicles").forEach(vehicle -> ids.add(vehicle.getAsJsonObject().get("id").getAsString()));
        assertEquals(List.of("sp1900", "light_rail_1", "ferry", "cable_car"), ids);
    }

    /** Runs last: it spends the player's request budget on the server. */
    @Test
    @Order(Integer.MAX_VALUE)
    void tooManyRequestsFromOnePlayerAreRefused() throws Exception {
        // Eight threads send 80 calls, each with its own limit from 1 to 80, so many are in flight
        // at once.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<JsonObject>> answers = new ArrayList<>();
        for (int limit = 1; limit <= 80; limit++) {
            String query = "recent-updates?dimension=1&limit=" + limit;
            answers.add(pool.submit(() -> client.api(query, null)));
        }
        List<String> texts = new ArrayList<>();
        for (Future<JsonObject> answer : answers) {
            // get waits for each answer in submit order; an envelope without text fails the test.
            texts.add(answer.get().get("text").getAsString());
        }
        pool.shutdown();
        // One refusal among the 80 is enough, and the full list is shown if none came.
        assertTrue(texts.contains("Service Unavailable - Too many requests"), texts.toString());
    }
}
