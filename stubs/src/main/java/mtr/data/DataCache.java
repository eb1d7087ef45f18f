// Stand-in for MTR's DataCache: lookups rebuilt by sync() from the railway data's sets. A platform belongs to the
// station whose area holds its middle, a siding to the depot whose area holds its middle, and stations connect when
// their areas overlap or touch.
package mtr.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DataCache {
	public final Map<Long, Station> stationIdMap = new HashMap<>();
	public final Map<Long, Platform> platformIdMap = new HashMap<>();
	public final Map<Long, Route> routeIdMap = new HashMap<>();
	public final Map<Long, Station> platformIdToStation = new HashMap<>();
	public final Map<Long, Depot> routeIdToOneDepot = new HashMap<>();
	public final Map<Long, Depot> sidingIdToDepot = new HashMap<>();
	public final Map<Station, Set<Station>> stationIdToConnectingStations = new HashMap<>();
	private final Set<Station> stations;
	private final Set<Platform> platforms;
	private final Set<Siding> sidings;
	private final Set<Route> routes;
	private final Set<Depot> depots;

	public DataCache(Set<Station> stations, Set<Platform> platforms, Set<Siding> sidings, Set<Route> routes, Set<Depot> depots) {
		this.stations = stations;
		this.platforms = platforms;
		this.sidings = sidings;
		this.routes = routes;
		this.depots = depots;
	}

	public void sync() {
		stationIdMap.clear();
		platformIdMap.clear();
		routeIdMap.clear();
		platformIdToStation.clear();
		routeIdToOneDepot.clear();
		sidingIdToDepot.clear();
		stationIdToConnectingStations.clear();
		stations.forEach(station -> stationIdMap.put(station.id, station));
		routes.forEach(route -> routeIdMap.put(route.id, route));
		for (final Platform platform : platforms) {
			platformIdMap.put(platform.id, platform);
			for (final Station station : stations) {
				if (station.inArea(platform.getMidPos().m_123341_(), platform.getMidPos().m_123343_())) {
					platformIdToStation.put(platform.id, station);
				}
			}
		}
		for (final Depot depot : depots) {
			depot.routeIds.forEach(routeId -> routeIdToOneDepot.putIfAbsent(routeId, depot));
			for (final Siding siding : sidings) {
				if (depot.inArea(siding.getMidPos().m_123341_(), siding.getMidPos().m_123343_())) {
					sidingIdToDepot.put(siding.id, depot);
				}
			}
		}
		for (final Station station : stations) {
			final Set<Station> connections = new HashSet<>();
			for (final Station other : stations) {
				if (other != station && AreaBase.nonNullCorners(station) && AreaBase.nonNullCorners(other) && overlaps(station, other)) {
					connections.add(other);
				}
			}
			stationIdToConnectingStations.put(station, connections);
		}
	}

	private static boolean overlaps(AreaBase a, AreaBase b) {
		return Math.max(a.corner1.m_14418_(), a.corner2.m_14418_()) >= Math.min(b.corner1.m_14418_(), b.corner2.m_14418_())
				&& Math.max(b.corner1.m_14418_(), b.corner2.m_14418_()) >= Math.min(a.corner1.m_14418_(), a.corner2.m_14418_())
				&& Math.max(a.corner1.m_14419_(), a.corner2.m_14419_()) >= Math.min(b.corner1.m_14419_(), b.corner2.m_14419_())
				&& Math.max(b.corner1.m_14419_(), b.corner2.m_14419_()) >= Math.min(a.corner1.m_14419_(), a.corner2.m_14419_());
	}
}
