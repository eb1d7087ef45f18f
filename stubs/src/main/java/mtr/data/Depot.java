// Stand-in for MTR's Depot: the routes its trains run in order, their departures (milliseconds of the day) and the
// running time between consecutive platforms (ticks), worked out from the sidings' paths.
package mtr.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Depot extends AreaBase {
	public final List<Long> routeIds = new ArrayList<>();
	public final Map<Long, Map<Long, Float>> platformTimes = new HashMap<>();
	public final List<Integer> tempDepartures = new ArrayList<>();
	public boolean repeatInfinitely;
	public long lastDeployedMillis;

	private Depot() {
		super(0, TransportMode.TRAIN);
	}
}
