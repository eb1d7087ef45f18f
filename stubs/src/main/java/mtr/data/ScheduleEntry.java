// Stand-in for MTR's ScheduleEntry: one upcoming arrival of a train at a platform.
package mtr.data;

public class ScheduleEntry {
	public final long arrivalMillis;
	public final int trainCars;
	public final long routeId;
	public final int currentStationIndex;

	public ScheduleEntry(long arrivalMillis, int trainCars, long routeId, int currentStationIndex) {
		this.arrivalMillis = arrivalMillis;
		this.trainCars = trainCars;
		this.routeId = routeId;
		this.currentStationIndex = currentStationIndex;
	}
}
