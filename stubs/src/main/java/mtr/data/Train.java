// Stand-in for MTR's Train: where a train is on its path (railProgress, in blocks), the path's cumulative distances,
// the stretch it repeats (path indices repeatIndex1..repeatIndex2) and who rides it.
package mtr.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import mtr.path.PathData;

public class Train {
	public final List<PathData> path = new ArrayList<>();
	protected final List<Double> distances = new ArrayList<>();
	protected final Set<UUID> ridingEntities = new HashSet<>();
	protected double railProgress;
	protected int repeatIndex1;
	protected int repeatIndex2;
	protected int trainCars = 1;
	public String baseTrainType = "";
	public TransportMode transportMode = TransportMode.TRAIN;

	/** The index of the path rail that holds the given progress; at a rail's end, roundDown keeps that rail. */
	public int getIndex(double progress, boolean roundDown) {
		for (int i = 0; i < distances.size(); i++) {
			if (roundDown ? progress <= distances.get(i) : progress < distances.get(i)) {
				return i;
			}
		}
		return distances.size() - 1;
	}

	public double getRailProgress() {
		return railProgress;
	}

	public boolean isOnRoute() {
		return !path.isEmpty();
	}

	/** The example trains are never driven by hand. */
	public boolean isCurrentlyManual() {
		return false;
	}
}
