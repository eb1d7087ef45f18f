// Stand-in for MTR's TrainDelay: how long a train has been held at a position, and when.
package mtr.data;

public class TrainDelay {
	private final int delayTicks;
	private final long lastDelayTime;

	public TrainDelay(int delayTicks, long lastDelayTime) {
		this.delayTicks = delayTicks;
		this.lastDelayTime = lastDelayTime;
	}

	public int getDelayTicks() {
		return delayTicks;
	}

	public long getLastDelayTime() {
		return lastDelayTime;
	}
}
