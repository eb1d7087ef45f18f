// Stand-in for MTR's TrainServer: each simulateTrain call moves the train one tick along its path at the rail's speed
// limit (km/h), holds it for the dwell time at each stop, jumps back to the start of the repeated stretch at its end,
// carries its riders along, and adds the train's next arrival at every stop of one lap to the platforms' schedules.
package mtr.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mtr.path.PathData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class TrainServer extends Train {
	private final List<Siding.TimeSegment> timeSegments = new ArrayList<>();
	private transient double dwellTicksLeft;
	private transient int dwellIndex;

	private TrainServer() {
	}

	void setPath(List<PathData> newPath, List<Double> newDistances, List<Siding.TimeSegment> segments, int newRepeatIndex1, int newRepeatIndex2, TransportMode mode) {
		path.clear();
		path.addAll(newPath);
		distances.clear();
		distances.addAll(newDistances);
		timeSegments.clear();
		timeSegments.addAll(segments);
		repeatIndex1 = newRepeatIndex1;
		repeatIndex2 = newRepeatIndex2;
		transportMode = mode;
		railProgress = Math.min(Math.max(0, railProgress), distances.get(distances.size() - 1));
	}

	/** Returns true when the train has left service; the example trains never do. */
	public boolean simulateTrain(Level world, float ticksElapsed, Depot depot, DataCache dataCache, List<Map<UUID, Long>> trainPositions, Map<Player, Set<TrainServer>> trainsInPlayerRange, Map<Long, List<ScheduleEntry>> schedulesForPlatform, Map<Long, Map<BlockPos, TrainDelay>> trainDelays) {
		if (path.isEmpty()) {
			return false;
		}
		if (dwellTicksLeft > 0) {
			dwellTicksLeft -= ticksElapsed;
		} else {
			final int index = getIndex(railProgress, false);
			railProgress += path.get(index).rail.railType.speedLimit / 72D * ticksElapsed;
			if (railProgress >= distances.get(index)) {
				dwellIndex = index >= repeatIndex2 ? repeatIndex1 : index;
				railProgress = distances.get(dwellIndex);
				dwellTicksLeft = path.get(dwellIndex).dwellTime * 10;
			}
		}
		moveRiders(world);
		addSchedules(schedulesForPlatform);
		return false;
	}

	long currentRouteId() {
		return timeSegments.isEmpty() ? 0 : timeSegments.get(getIndex(railProgress, true)).routeId;
	}

	private double currentTime() {
		if (dwellTicksLeft > 0) {
			return timeSegments.get(dwellIndex).endTime + path.get(dwellIndex).dwellTime * 10 - dwellTicksLeft;
		}
		return timeSegments.get(getIndex(railProgress, false)).getTime(railProgress);
	}

	private void addSchedules(Map<Long, List<ScheduleEntry>> schedulesForPlatform) {
		final double now = currentTime();
		final long nowMillis = System.currentTimeMillis();
		final double lap = timeSegments.get(repeatIndex2).endTime - timeSegments.get(repeatIndex1).endTime;
		if (lap <= 0) {
			return;
		}
		for (int i = repeatIndex1; i < repeatIndex2; i++) {
			final Siding.TimeSegment segment = timeSegments.get(i);
			if (segment.savedRailBaseId == 0) {
				continue;
			}
			final double dwell = path.get(i).dwellTime * 10;
			double ticks = segment.endTime - now;
			while (ticks < -dwell) {
				ticks += lap;
			}
			while (ticks - lap >= -dwell) {
				ticks -= lap;
			}
			schedulesForPlatform.computeIfAbsent(segment.savedRailBaseId, key -> new ArrayList<>())
					.add(new ScheduleEntry(nowMillis + Math.round(ticks * 50), trainCars, segment.routeId, segment.currentStationIndex));
		}
	}

	private void moveRiders(Level world) {
		if (ridingEntities.isEmpty()) {
			return;
		}
		final int index = getIndex(railProgress, true);
		final double start = index == 0 ? 0 : distances.get(index - 1);
		final double fraction = Math.min(1, (railProgress - start) / (distances.get(index) - start));
		final Rail rail = path.get(index).rail;
		for (final Player player : world.m_6907_()) {
			if (ridingEntities.contains(player.m_20148_())) {
				player.moveTo(rail.start.m_123341_() + (rail.end.m_123341_() - rail.start.m_123341_()) * fraction,
						rail.start.m_123342_() + 1 + (rail.end.m_123342_() - rail.start.m_123342_()) * fraction,
						rail.start.m_123343_() + (rail.end.m_123343_() - rail.start.m_123343_()) * fraction);
			}
		}
	}
}
