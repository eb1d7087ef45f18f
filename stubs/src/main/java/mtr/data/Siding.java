// Stand-in for MTR's Siding: its trains and their path. The path is the siding itself, then each stop of its
// depot's routes in order (a platform that ends one route and starts the next is one stop, labelled with the next
// route), then back to the first stop; trains repeat from the first stop. Each rail of the path has a time segment
// (ticks, at the rail type's speed limit, with the dwell at each stop between segments).
package mtr.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mtr.path.PathData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Siding extends SavedRailBase {
	public RailType railType = RailType.MEDIUM;
	private final List<PathData> path = new ArrayList<>();
	private final Set<TrainServer> trains = new HashSet<>();

	private Siding() {
		super(0, TransportMode.TRAIN);
	}

	void generatePath(Depot depot, DataCache dataCache) {
		path.clear();
		if (depot == null) {
			return;
		}
		// Each stop: platform id, route id, index in the route, stop index over the depot's routes (from 1).
		final List<long[]> stops = new ArrayList<>();
		int offset = 0;
		for (final long routeId : depot.routeIds) {
			final Route route = dataCache.routeIdMap.get(routeId);
			if (route == null) {
				continue;
			}
			for (int i = 0; i < route.platformIds.size(); i++) {
				final long[] stop = {route.platformIds.get(i).platformId, routeId, i, offset + i + 1};
				if (!stops.isEmpty() && stops.get(stops.size() - 1)[0] == stop[0]) {
					stops.set(stops.size() - 1, stop);
				} else if (dataCache.platformIdMap.containsKey(stop[0])) {
					stops.add(stop);
				}
			}
			offset += route.platformIds.size();
		}
		if (stops.size() > 1 && stops.get(stops.size() - 1)[0] == stops.get(0)[0]) {
			stops.remove(stops.size() - 1);
		}
		if (stops.size() < 2) {
			return;
		}
		stops.add(stops.get(0));

		final List<Double> distances = new ArrayList<>();
		final List<TimeSegment> segments = new ArrayList<>();
		addRail(new Rail(pos1, pos2, railType), new long[]{0, 0, 0, 0}, 0, distances, segments);
		BlockPos previous = pos2;
		for (final long[] stop : stops) {
			final Platform platform = dataCache.platformIdMap.get(stop[0]);
			addRail(new Rail(previous, platform.getMidPos(), railType), stop, platform.getDwellTime(), distances, segments);
			previous = platform.getMidPos();
		}
		depot.platformTimes.clear();
		for (int i = 2; i < path.size(); i++) {
			final TimeSegment segment = segments.get(i);
			depot.platformTimes.computeIfAbsent(path.get(i - 1).savedRailBaseId, key -> new HashMap<>())
					.put(segment.savedRailBaseId, (float) (segment.endTime - segment.startTime));
		}
		for (final TrainServer train : trains) {
			train.setPath(path, distances, segments, 1, path.size() - 1, transportMode);
		}
	}

	private void addRail(Rail rail, long[] stop, int dwellTime, List<Double> distances, List<TimeSegment> segments) {
		final double start = distances.isEmpty() ? 0 : distances.get(distances.size() - 1);
		final double startTime = segments.isEmpty() ? 0 : segments.get(segments.size() - 1).endTime + path.get(path.size() - 1).dwellTime * 10;
		final double speed = rail.railType.speedLimit / 72D;
		segments.add(new TimeSegment(start, start + rail.getLength(), startTime, speed, stop[0], stop[1], (int) stop[2]));
		distances.add(start + rail.getLength());
		path.add(new PathData(rail, stop[0], dwellTime, (int) stop[3]));
	}

	void simulateTrains(Level world, Depot depot, DataCache dataCache, List<Map<UUID, Long>> trainPositions, Map<Player, Set<TrainServer>> trainsInPlayerRange, Map<Long, List<ScheduleEntry>> schedulesForPlatform, Map<Long, Map<BlockPos, TrainDelay>> trainDelays) {
		for (final TrainServer train : trains) {
			train.simulateTrain(world, 1, depot, dataCache, trainPositions, trainsInPlayerRange, schedulesForPlatform, trainDelays);
		}
	}

	TrainServer findTrainWithRider(UUID uuid) {
		for (final TrainServer train : trains) {
			if (train.ridingEntities.contains(uuid)) {
				return train;
			}
		}
		return null;
	}

	public static class TimeSegment {
		public final double startRailProgress;
		public final double endRailProgress;
		public final double startTime;
		public final double endTime;
		public final long savedRailBaseId;
		public final long routeId;
		public final int currentStationIndex;
		private final double speed;

		public TimeSegment(double startRailProgress, double endRailProgress, double startTime, double speed, long savedRailBaseId, long routeId, int currentStationIndex) {
			this.startRailProgress = startRailProgress;
			this.endRailProgress = endRailProgress;
			this.startTime = startTime;
			this.endTime = startTime + (endRailProgress - startRailProgress) / speed;
			this.speed = speed;
			this.savedRailBaseId = savedRailBaseId;
			this.routeId = routeId;
			this.currentStationIndex = currentStationIndex;
		}

		public double getTime(double railProgress) {
			return startTime + (railProgress - startRailProgress) / speed;
		}
	}
}
