// Stand-in for MTR's RailType: each kind of rail has a speed limit in km/h.
package mtr.data;

public enum RailType {
	SLOW(40),
	MEDIUM(80),
	FAST(160);

	public final int speedLimit;

	RailType(int speedLimit) {
		this.speedLimit = speedLimit;
	}
}
