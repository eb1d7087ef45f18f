/*
 * Defines the two packet identifiers in the mtrmsm namespace; SyncServer sends every reply chunk
 * under RESPONSE.
 */
package top.telrivik.mtrmsm.sync;

import net.minecraft.resources.ResourceLocation;

// Packet identifiers for sync requests and responses.
public final class SyncPacketIds {
	public static final ResourceLocation REQUEST = new ResourceLocation("mtrmsm", "sync_request");
	public static final ResourceLocation RESPONSE = new ResourceLocation("mtrmsm", "sync_response");

	private SyncPacketIds() {
	}
}
