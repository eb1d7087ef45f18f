/*
 * Produces the JSON snapshot of players on the map: for each player it writes id, name, x, z, an
 * away flag, the station whose area contains the player and, on the server, the route and current
 * and next stations of the train being ridden. Station lookup goes through StationIndex, a grid
 * built once per call from the context's stations. Riding data joins three sources: the cooldown
 * module's riding route, a rider UUID to train map gathered from every siding, and the depots'
 * route order walked from the train's current stop.
 */
package top.telrivik.mtrmsm.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mtr.data.AreaBase;
import mtr.data.Depot;
import mtr.data.RailwayData;
import mtr.data.Route;
import mtr.data.Siding;
import mtr.data.Station;
import mtr.data.TrainServer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

import top.telrivik.mtrmsm.mixin.SidingAccessor;
import top.telrivik.mtrmsm.mixin.TrainAccessor;

public final class ClientsBuilder {
	/**
	 * Cells are 256 blocks wide, since coordinates are shifted right by 8.
	 */
	private static final int STATION_CELL_SHIFT = 8;
	/**
	 * Stations spanning more cells than this skip the grid and go to the wide list, so one huge
	 * area does not fill thousands of map entries.
	 */
	private static final int MAX_STATION_CELLS = 1024;

	private ClientsBuilder() {
	}

	public static JsonObject build(MapDataContext context) {
		final JsonArray clientsArray = new JsonArray();
		final List<Player> players = context.getPlayers();
		// The client side has no trains to inspect, so rider collection, riding fields and the
		// away check are all skipped there.
		final Map<UUID, TrainServer> riders = context.clientSide ? Collections.emptyMap() : collectRiders(context);
		// Without a data cache no station lookup is done and stationId is left out.
		final StationIndex stations = context.dataCache == null ? null : StationIndex.of(context.stations);

		for (final Player player : players) {
			final JsonObject clientObject = new JsonObject();
			clientObject.addProperty("id", player.m_20148_().toString());
			clientObject.addProperty("name", player.m_7755_().getString());
			clientObject.addProperty("x", player.m_20185_());
			clientObject.addProperty("z", player.m_20189_());
			clientObject.addProperty("afk", !context.clientSide && AfkTracker.isAfk(player));

			final Station station = stations == null ? null : stations.at(player.m_20183_());
			if (station != null) {
				clientObject.addProperty("stationId", MapDtoBuilder.hex(station.id));
			}

			if (!context.clientSide) {
				fillRidingInformation(context, player, clientObject, riders);
			}

			clientsArray.add(clientObject);
		}

		final JsonObject dataObject = new JsonObject();
		dataObject.addProperty("cachedResponseTime", System.currentTimeMillis());
		dataObject.add("clients", clientsArray);
		return dataObject;
	}

	private static Map<UUID, TrainServer> collectRiders(MapDataContext context) {
		if (context.railwayData == null) {
			return Collections.emptyMap();
		}

		final Map<UUID, TrainServer> riders = new HashMap<>();
		for (final Siding siding : context.railwayData.sidings) {
			final Set<TrainServer> trains = ((SidingAccessor) siding).mtrmsm$getTrains();
			if (trains == null) {
				continue;
			}
			for (final TrainServer train : trains) {
				for (final UUID rider : ((TrainAccessor) train).mtrmsm$getRidingEntities()) {
					// A UUID listed on more than one train keeps the last train seen.
					riders.put(rider, train);
				}
			}
		}
		return riders;
	}

	private static void fillRidingInformation(MapDataContext context, Player player, JsonObject clientObject, Map<UUID, TrainServer> riders) {
		if (context.railwayData == null) {
			return;
		}

		final Route ridingRoute = context.railwayData.railwayDataCoolDownModule.getRidingRoute(player);
		if (ridingRoute == null) {
			return;
		}

		clientObject.addProperty("routeId", MapDtoBuilder.hex(ridingRoute.id));
		final TrainServer train = riders.get(player.m_20148_());
		if (train == null) {
			return;
		}

		// The path entry under the train's rail progress supplies its stopIndex, reduced by one
		// before the depot walk; an index outside the path leaves only routeId set.
		final int index = train.getIndex(train.getRailProgress(), true);
		if (index < 0 || index >= train.path.size()) {
			return;
		}

		final int stopIndex = train.path.get(index).stopIndex - 1;
		// Depots arrive sorted by id, and the first one whose walk finds the riding route ends the
		// search.
		for (final Depot depot : context.getDepotsForRoute(ridingRoute.id)) {
			if (fillRouteStations(context, depot, ridingRoute, stopIndex, clientObject)) {
				return;
			}
		}
	}

	private static boolean fillRouteStations(
			MapDataContext context, Depot depot, Route ridingRoute, int stopIndex, JsonObject clientObject) {
		// A one-element array lets the lambda record the first match, since captured locals cannot
		// be reassigned; once set, later callbacks are ignored.
		final boolean[] matched = new boolean[1];
		RailwayData.useRoutesAndStationsFromIndex(stopIndex, depot.routeIds, context.dataCache, (currentStationIndex, thisRoute, nextRoute, thisStation, nextStation, lastStation) -> {
			if (matched[0] || thisRoute == null || thisRoute.id != ridingRoute.id || thisStation == null) {
				return;
			}
			matched[0] = true;
			clientObject.addProperty("routeStationId1", MapDtoBuilder.hex(thisStation.id));
			if (nextStation != null) {
				clientObject.addProperty("routeStationId2", MapDtoBuilder.hex(nextStation.id));
			}
		});
		return matched[0];
	}

	static final class StationIndex {
		private final Map<Long, List<Station>> cells;
		private final List<Station> wide;

		private StationIndex(Map<Long, List<Station>> cells, List<Station> wide) {
			this.cells = cells;
			this.wide = wide;
		}

		static StationIndex of(Set<Station> stations) {
			final Map<Long, List<Station>> cells = new HashMap<>();
			final List<Station> wide = new ArrayList<>();
			for (final Station station : stations) {
				if (!AreaBase.nonNullCorners(station)) {
					continue;
				}

				// The arithmetic shift floors toward negative infinity, so x=-1 lands in cell -1
				// while x=0..255 share cell 0.
				final int minCellX = Math.min(station.corner1.m_14418_(), station.corner2.m_14418_()) >> STATION_CELL_SHIFT;
				final int maxCellX = Math.max(station.corner1.m_14418_(), station.corner2.m_14418_()) >> STATION_CELL_SHIFT;
				final int minCellZ = Math.min(station.corner1.m_14419_(), station.corner2.m_14419_()) >> STATION_CELL_SHIFT;
				final int maxCellZ = Math.max(station.corner1.m_14419_(), station.corner2.m_14419_()) >> STATION_CELL_SHIFT;

				// Example: corners at x 0 and 600, z 0 and 300 give cells 0..2 by 0..1, six in
				// all, well under the limit; the long cast keeps the product from overflowing on
				// enormous areas.
				if ((long) (maxCellX - minCellX + 1) * (maxCellZ - minCellZ + 1) > MAX_STATION_CELLS) {
					wide.add(station);
					continue;
				}

				for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
					for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
						cells.computeIfAbsent(cellKey(cellX, cellZ), key -> new ArrayList<>()).add(station);
					}
				}
			}
			return new StationIndex(cells, wide);
		}

		/**
		 * Returns the first station whose area contains the block column, checking wide stations
		 * before the position's own cell; where areas overlap, iteration order decides.
		 */
		Station at(BlockPos pos) {
			for (final Station station : wide) {
				if (station.inArea(pos.m_123341_(), pos.m_123343_())) {
					return station;
				}
			}

			final List<Station> candidates = cells.get(cellKey(pos.m_123341_() >> STATION_CELL_SHIFT, pos.m_123343_() >> STATION_CELL_SHIFT));
			if (candidates != null) {
				for (final Station station : candidates) {
					if (station.inArea(pos.m_123341_(), pos.m_123343_())) {
						return station;
					}
				}
			}
			return null;
		}

		private static long cellKey(int cellX, int cellZ) {
			// Cell x fills the high 32 bits and z the low 32; masking z stops a negative value
			// from sign-extending over x, so (0,-1) and (-1,-1) stay distinct keys.
			return ((long) cellX << 32) | (cellZ & 0xFFFFFFFFL);
		}
	}
}
