// Stand-in for MTR's Platform; the dwell time is in half seconds.
package mtr.data;

public class Platform extends SavedRailBase {
	private int dwellTime = 10;

	private Platform() {
		super(0, TransportMode.TRAIN);
	}

	public int getDwellTime() {
		return dwellTime;
	}
}
