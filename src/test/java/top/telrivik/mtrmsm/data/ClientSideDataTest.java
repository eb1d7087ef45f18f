/*
 * Builds a client-side MapDataContext from a JSON railway and hand-made schedule entries, then
 * checks how arrivals, departures, the station under a player and the DTOs come out of it. The
 * context helper parses the fixture, syncs a DataCache over it and adds the schedules by platform.
 * Each test then calls one builder, such as ScheduleUtil, DeparturesBuilder,
 * ClientsBuilder.StationIndex or MapDtoBuilder, on it or on plain records.
 */
package top.telrivik.mtrmsm.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mtr.data.DataCache;
import mtr.data.RailwayData;
import mtr.data.ScheduleEntry;
import mtr.data.Station;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Tuple;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Arrivals, departures, the station under a player and the DTO rules, over a client-side context
 * (no RailwayData, schedules as MTR syncs them to a client).
 */
class ClientSideDataTest {
    /**
     * Platforms 11 and 12 lie in station One and platform 21 in station Two. The dwell on 11 is 6
     * and on 21 is 4, which the tests read as 3 s and 2 s. Route 100 runs 11 to 21, cable car
     * route 200 runs 21 to 12, and route 300 has only platform 12. Depot 9 runs route 100 then
     * route 200.
     */
    private static final String RAILWAY = "{"
            + "\"stations\":[{\"id\":1,\"name\":\"One\",\"corner1\":[0,0],\"corner2\":[10,10]},{\"id\":2,\"name\":\"Two\",\"corner1\":[100,0],\"corner2\":[110,10]}],"
            + "\"platforms\":[{\"id\":11,\"name\":\"1\",\"pos1\":[5,64,5],\"pos2\":[5,64,5],\"dwellTime\":6},{\"id\":12,\"name\":\"2\",\"pos1\":[6,64,6],\"pos2\":[6,64,6]},"
            + "{\"id\":21,\"name\":\"1\",\"pos1\":[105,64,5],\"pos2\":[105,64,5],\"dwellTime\":4}],"
            + "\"routes\":[{\"id\":300,\"name\":\"Stub\",\"platformIds\":[{\"platformId\":12}]},"
            + "{\"id\":200,\"name\":\"Cable\",\"transportMode\":\"CABLE_CAR\",\"platformIds\":[{\"platformId\":21},{\"platformId\":12}]},"
            + "{\"id\":100,\"name\":\"Line\",\"platformIds\":[{\"platformId\":11},{\"platformId\":21}]}],"
            + "\"depots\":[{\"id\":9,\"routeIds\":[100,200]}]}";

    private static MapDataContext context(Map<Long, Set<ScheduleEntry>> schedules) {
        RailwayData data = RailwayData.GSON.fromJson(RAILWAY, RailwayData.class);
        DataCache cache = new DataCache(data.stations, data.platforms, data.sidings, data.routes, data.depots);
        // Syncing fills the cache's lookups before the context uses them.
        cache.sync();
        return new MapDataContext(null, null, data.stations, data.routes, data.depots, cache, true, schedules);
    }

    private static void schedule(Map<Long, Set<ScheduleEntry>> schedules, long platformId, long arrival, long routeId, int stopIndex) {
        // Adds one entry per call; entries are grouped by platform id in a set.
        schedules.computeIfAbsent(platformId, key -> new HashSet<>()).add(new ScheduleEntry(arrival, 4, routeId, stopIndex));
    }

    private static List<Long> longs(JsonArray array, String key) {
        List<Long> values = new ArrayList<>();
        array.forEach(element -> values.add(element.getAsJsonObject().get(key).getAsLong()));
        return values;
    }

    @Test
    void arrivalsAreEarliestFirstPerPlatformUpToTheLimit() {
        Map<Long, Set<ScheduleEntry>> schedules = new HashMap<>();
        schedule(schedules, 11, 3000, 100, 0);
        schedule(schedules, 11, 1000, 100, 0);
        schedule(schedules, 11, 2000, 100, 0);
        schedule(schedules, 21, 500, 200, 0);
        schedule(schedules, 21, 400, 100, 1);
        MapDataContext context = context(schedules);
        // Station 1 is listed twice yet its entries appear once; the limit of 2 keeps the two
        // earliest of three.
        JsonArray one = ScheduleUtil.buildArrivals(context, List.of(1L, 1L), 2);
        assertEquals(List.of(1000L, 2000L), longs(one, "arrival"));
        // Platform 11's dwell of 6 adds 3000 ms: 1000 becomes 4000.
        assertEquals(List.of(4000L, 5000L), longs(one, "departure"), "departure adds the platform's dwell");
        assertEquals(List.of(0L, 1L), longs(one, "departureIndex"));
        // At station Two the earliest entry is route 100 at its last stop, so it terminates at
        // that platform's station. The cable-car entry comes next with no times.
        JsonArray two = ScheduleUtil.buildArrivals(context, List.of(2L), 0);
        JsonObject terminating = two.get(0).getAsJsonObject();
        assertTrue(terminating.get("isTerminating").getAsBoolean());
        assertEquals("Two", terminating.get("destination").getAsString(), "no custom destination: the last platform's station");
        assertEquals(0L, two.get(1).getAsJsonObject().get("arrival").getAsLong(), "continuous movement has no times");
        // Limits are clamped: 0 becomes the default of 5 and 21 is cut to 20.
        assertEquals(1, ScheduleUtil.effectiveLimit(1));
        assertEquals(5, ScheduleUtil.effectiveLimit(0));
        assertEquals(20, ScheduleUtil.effectiveLimit(21));
    }

    @Test
    void departuresFollowARouteIntoTheNextRouteOfItsDepotAndAreOrdered() {
        // Departure offsets are measured from the current time, so entries are placed relative to
        // it.
        long now = System.currentTimeMillis();
        Map<Long, Set<ScheduleEntry>> schedules = new HashMap<>();
        schedule(schedules, 21, now + 10_000, 200, 0);
        schedule(schedules, 21, now + 5_000, 200, 0);
        schedule(schedules, 21, now + 1_000, 100, 1);
        schedule(schedules, 12, now + 3_000, 200, 1);
        JsonArray routes = DeparturesBuilder.build(context(schedules)).getAsJsonArray("departures");
        // Routes come in id order as 16-digit hex: 100 is 64, 200 is C8 and 300 is 12C.
        assertEquals(List.of("0000000000000064", "00000000000000C8", "000000000000012C"), ids(routes));
        JsonArray line = routes.get(0).getAsJsonObject().getAsJsonArray("departures");
        assertEquals(1, line.size());
        assertEquals(0, line.get(0).getAsJsonObject().get("deviation").getAsLong());
        List<Long> offsets = new ArrayList<>();
        line.get(0).getAsJsonObject().getAsJsonArray("departures").forEach(offset -> offsets.add(offset.getAsLong()));
        // Route 100 ends at platform 21, so its times come from route 200's stop 0 there, at +5 s
        // and +10 s. That gives two offsets 5000 ms apart.
        assertEquals(2, offsets.size(), "stop 0 of the next route, not this route's last stop");
        assertEquals(5_000L, offsets.get(1) - offsets.get(0));
        // +5 s plus the 2 s dwell on platform 21 is 7000 ms, less the time already passed since
        // now was read.
        assertTrue(offsets.get(0) > 6_000L && offsets.get(0) <= 7_000L, "arrival + 2 s dwell - now: " + offsets.get(0));
        assertEquals(1, routes.get(1).getAsJsonObject().getAsJsonArray("departures").size(), "the last route of a depot that does not repeat");
        assertEquals(0, routes.get(2).getAsJsonObject().getAsJsonArray("departures").size(), "one platform has no departures");
    }

    private static List<String> ids(JsonArray routes) {
        List<String> ids = new ArrayList<>();
        for (JsonElement route : routes) {
            ids.add(route.getAsJsonObject().get("id").getAsString());
        }
        return ids;
    }

    private static Station station(long id, int x1, int z1, int x2, int z2) {
        // The corners are x and z pairs.
        Station station = new Station(id);
        station.corner1 = new Tuple<>(x1, z1);
        station.corner2 = new Tuple<>(x2, z2);
        return station;
    }

    @Test
    void theStationUnderAPlayerIsFoundInItsCellOrAmongWideStations() {
        Station small = station(1, 0, 0, 10, 10);
        Station negative = station(2, -20, -20, -1, -1);
        // Spans 15000 blocks in each axis, which makes it a wide station.
        Station wide = station(3, 5_000, 5_000, 20_000, 20_000);
        // Has no corners and must be skipped without error.
        Station noCorners = new Station(4);
        ClientsBuilder.StationIndex index = ClientsBuilder.StationIndex.of(new HashSet<>(List.of(small, negative, wide, noCorners)));
        // Corners are inclusive: (10, 0) lies on small's edge and (-1, -20) on negative's.
        assertSame(small, index.at(new BlockPos(10, 64, 0)));
        assertSame(negative, index.at(new BlockPos(-1, 64, -20)));
        assertSame(wide, index.at(new BlockPos(19_999, 64, 5_000)));
        // (-21, -5) is just west of negative, and (256, 0) is outside every station.
        assertNull(index.at(new BlockPos(-21, 64, -5)));
        assertNull(index.at(new BlockPos(256, 64, 0)));
    }

    @Test
    void dtosLeaveOutWhatIsNotKnown() {
        JsonObject station = MapDtoBuilder.station(new MapSnapshot.StationData(1, "A", 0, 2, List.of(5L), null, null, List.of()));
        // With no position given there is no x, yet zone3 is written even at 0, and ids are
        // written as 16-digit hex.
        assertFalse(station.has("x"));
        assertEquals(0, station.get("zone3").getAsInt());
        assertEquals("0000000000000005", station.getAsJsonArray("connections").get(0).getAsString());
        // A depot with no routes has no first route; with routes 1 and 2 the first and last are
        // set.
        assertFalse(MapDtoBuilder.depot(new MapSnapshot.DepotData(9, "D", 0, 0, 0, List.of())).has("firstRoute"));
        JsonObject depot = MapDtoBuilder.depot(new MapSnapshot.DepotData(9, "D", 0, 0, 0, List.of(1L, 2L)));
        assertEquals("0000000000000001", depot.get("firstRoute").getAsString());
        assertEquals("0000000000000002", depot.get("lastRoute").getAsString());
        assertEquals(0, MapDtoBuilder.dwellMillis(null));
    }
}
