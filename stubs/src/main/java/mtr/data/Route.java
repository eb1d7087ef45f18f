// Stand-in for MTR's Route: an ordered list of platforms, with an optional custom destination at each.
package mtr.data;

import java.util.ArrayList;
import java.util.List;

public class Route extends NameColorDataBase {
	public final List<RoutePlatform> platformIds = new ArrayList<>();
	public boolean isHidden;
	public boolean isLightRailRoute;
	public String lightRailRouteNumber = "";
	public CircularState circularState = CircularState.NONE;
	public RouteType routeType = RouteType.NORMAL;

	public Route(long id, TransportMode transportMode) {
		super(id, transportMode);
	}

	private Route() {
		this(0, TransportMode.TRAIN);
	}

	/** The custom destination shown at the given stop, or null when none is set. */
	public String getDestination(int stationIndex) {
		if (stationIndex < 0 || stationIndex >= platformIds.size()) {
			return null;
		}
		final String destination = platformIds.get(stationIndex).customDestination;
		return destination == null || destination.isEmpty() ? null : destination;
	}

	public long getLastPlatformId() {
		return platformIds.isEmpty() ? 0 : platformIds.get(platformIds.size() - 1).platformId;
	}

	public enum CircularState {NONE, CLOCKWISE, ANTICLOCKWISE}

	public static class RoutePlatform {
		public long platformId;
		public String customDestination = "";
	}
}
