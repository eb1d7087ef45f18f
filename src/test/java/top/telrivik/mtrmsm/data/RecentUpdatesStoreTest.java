/*
 * Checks three static helpers of RecentUpdatesStore. The first gathers the stations touched by a
 * station change, the second lists the routes through changed stations or platforms, and the third
 * clamps the event limit. The route helper builds train routes whose platform ids are the only
 * data those helpers read here.
 */
package top.telrivik.mtrmsm.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.Set;

import mtr.data.Route;
import mtr.data.Station;
import mtr.data.TransportMode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RecentUpdatesStoreTest {
    /**
     * Adds the platform ids in the order given.
     */
    private static Route route(long id, long... platformIds) {
        Route route = new Route(id, TransportMode.TRAIN);
        for (long platformId : platformIds) {
            Route.RoutePlatform platform = new Route.RoutePlatform();
            platform.platformId = platformId;
            route.platformIds.add(platform);
        }
        return route;
    }

    @Test
    void aStationChangeAffectsItsNewNeighboursAndStationsThatListedIt() {
        // The old DTOs: station 3 listed station 1 as a connection, station 4 listed station 5,
        // and station 6 listed nothing.
        Map<Long, JsonObject> old = Map.of(
                3L, JsonParser.parseString("{\"connections\":[\"0000000000000001\"]}").getAsJsonObject(),
                4L, JsonParser.parseString("{\"connections\":[\"0000000000000005\"]}").getAsJsonObject(),
                6L, JsonParser.parseString("{}").getAsJsonObject());
        // Changed station 1 brings in its new neighbour 2 and station 3, which listed it before; 4
        // and 6 stay out.
        assertEquals(Set.of(1L, 2L, 3L), RecentUpdatesStore.affectedStationIds(Set.of(1L), id -> id == 1L ? Set.of(2L) : null, old));
    }

    @Test
    void routesThroughChangedStationsOrPlatformsAreListedOnce() {
        Route both = route(1, 11, 12);
        Route other = route(2, 21);
        Station station = new Station(7);
        Map<Long, Station> platformToStation = Map.of(11L, station, 12L, station);
        // Route both has two platforms in station 7 yet appears once, and other touches no changed
        // station.
        assertEquals(List.of(both), RecentUpdatesStore.routesForStations(List.of(both, other), platformToStation, Set.of(7L)));
        // Each route appears once, in input order, even when several of its platforms changed.
        assertEquals(List.of(both, other), RecentUpdatesStore.routesForPlatforms(List.of(both, other), Set.of(11L, 12L, 21L)));
    }

    @Test
    void theEventLimitIsClampedTo1Through200() {
        // -5 rises to 1 and 500 falls to 200.
        assertEquals(1, RecentUpdatesStore.effectiveLimit(-5));
        assertEquals(50, RecentUpdatesStore.effectiveLimit(50));
        assertEquals(200, RecentUpdatesStore.effectiveLimit(500));
    }
}
