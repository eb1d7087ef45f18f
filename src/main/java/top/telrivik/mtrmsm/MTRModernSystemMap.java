/*
 * Wires startup: init installs HTTP timeout settings and registers SyncServer.handle for
 * SyncPacketIds.REQUEST packets. It also adds a server tick hook that runs AfkTracker and then
 * RecentUpdatesStore on each tick. LOGGER is shared, for example by MSMConfig for its errors.
 */
package top.telrivik.mtrmsm;

import com.google.gson.Gson;

import mtr.Registry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import top.telrivik.mtrmsm.data.AfkTracker;
import top.telrivik.mtrmsm.data.RecentUpdatesStore;
import top.telrivik.mtrmsm.http.HttpTimeouts;
import top.telrivik.mtrmsm.sync.SyncPacketIds;
import top.telrivik.mtrmsm.sync.SyncServer;

public final class MTRModernSystemMap {

	public static final String MOD_ID = "mtrmsm";
	public static final Gson GSON = new Gson();
	public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

	public static void init() {
		LOGGER.info("Starting MTR Modern System Map");
		HttpTimeouts.install();
		Registry.registerNetworkReceiver(SyncPacketIds.REQUEST, SyncServer::handle);
		Registry.registerTickEvent(server -> {
			AfkTracker.tick(server);
			RecentUpdatesStore.tick(server);
		});
	}
}
