// Stand-in for MTR's RouteType.
package mtr.data;

public enum RouteType {
	NORMAL,
	LIGHT_RAIL,
	HIGH_SPEED
}
