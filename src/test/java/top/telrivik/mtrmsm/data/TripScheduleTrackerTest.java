/*
 * Checks TripScheduleTracker's time arithmetic on fixed millisecond values, with one day as
 * 86,400,000 ms and a 3,600,000 ms lap cycle. Depot departures are built from JSON text through
 * RailwayData.GSON.
 */
package top.telrivik.mtrmsm.data;

import mtr.data.Depot;
import mtr.data.RailwayData;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TripScheduleTrackerTest {
    private static final long DAY = 86_400_000L;

    /**
     * Builds a Depot with only tempDepartures set, so each case can give its departures as a JSON
     * array of times of day.
     */
    private static Depot depot(String departures) {
        return RailwayData.GSON.fromJson("{\"tempDepartures\":" + departures + "}", Depot.class);
    }

    @Test
    void theNearestDepartureIsFoundAcrossMidnightAndTiesGoToTheFirstListed() {
        assertEquals(123L, TripScheduleTracker.nearestDeparture(null, 123L));
        assertEquals(123L, TripScheduleTracker.nearestDeparture(depot("[]"), 123L));
        // Now is 86,000,000 ms into day 5. The 600,000 departure of the next day is 400,000 +
        // 600,000 = 1,000,000 ms ahead, nearer than either 43,200,000 departure, so the search
        // crosses midnight forwards.
        assertEquals(5 * DAY + 86_000_000L + 1_000_000L, TripScheduleTracker.nearestDeparture(depot("[600000, 43200000]"), 5 * DAY + 86_000_000L));
        // Going back from -1,000, the previous day's 86,340,000 lies at -60,000, which is 59,000
        // ms earlier, so the search also crosses midnight backwards.
        assertEquals(-1000L - 59_000L, TripScheduleTracker.nearestDeparture(depot("[86340000]"), -1000L));
        // Both departures are 10,000 ms from 20,000, and the first listed wins the tie.
        assertEquals(10_000L, TripScheduleTracker.nearestDeparture(depot("[10000, 30000]"), 20_000L));
    }

    @Test
    void staticArrivalsSnapToTheNearestLapAndDifferencesFoldIntoHalfACycle() {
        assertEquals(3_601_000L, TripScheduleTracker.snapToLap(1_000L, 3_700_000L, 3_600_000L));
        assertEquals(-3_599_000L, TripScheduleTracker.snapToLap(1_000L, -3_000_000L, 3_600_000L));
        assertEquals(100_000L, TripScheduleTracker.circularDifference(0L, 3_500_000L, 3_600_000L));
        assertEquals(1_800_000L, TripScheduleTracker.circularDifference(1_800_000L, 0L, 3_600_000L));
        assertEquals(-1_799_999L, TripScheduleTracker.circularDifference(1_800_001L, 0L, 3_600_000L));
    }
}
