// Stand-in for MTR's PathData: one rail of a siding's path, ending at a platform (savedRailBaseId, 0 for none) where
// the train dwells dwellTime half seconds; stopIndex counts the stops over the depot's routes from 1.
package mtr.path;

import mtr.data.Rail;

public class PathData {
	public final Rail rail;
	public final long savedRailBaseId;
	public final int dwellTime;
	public final int stopIndex;

	public PathData(Rail rail, long savedRailBaseId, int dwellTime, int stopIndex) {
		this.rail = rail;
		this.savedRailBaseId = savedRailBaseId;
		this.dwellTime = dwellTime;
		this.stopIndex = stopIndex;
	}
}
