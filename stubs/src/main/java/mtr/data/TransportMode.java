// Stand-in for MTR's TransportMode; cable cars move continuously.
package mtr.data;

public enum TransportMode {
	TRAIN(false),
	BOAT(false),
	CABLE_CAR(true),
	AIRPLANE(false);

	public final boolean continuousMovement;

	TransportMode(boolean continuousMovement) {
		this.continuousMovement = continuousMovement;
	}
}
