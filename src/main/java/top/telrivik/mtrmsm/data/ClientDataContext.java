/*
 * Wraps the client's static railway collections in a MapDataContext with no RailwayData and
 * clientSide set, so lookups fall back to client schedules.
 */
package top.telrivik.mtrmsm.data;

import mtr.client.ClientData;

import net.minecraft.world.level.Level;

public final class ClientDataContext {
	private ClientDataContext() {
	}

	public static MapDataContext create(Level level) {
		return new MapDataContext(
				level,
				null,
				ClientData.STATIONS,
				ClientData.ROUTES,
				ClientData.DEPOTS,
				ClientData.DATA_CACHE,
				true,
				ClientData.SCHEDULES_FOR_PLATFORM
		);
	}
}
