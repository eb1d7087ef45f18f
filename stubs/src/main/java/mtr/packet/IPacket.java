// Stand-in for MTR's packet ids.
package mtr.packet;

import net.minecraft.resources.ResourceLocation;

public interface IPacket {
	ResourceLocation PACKET_UPDATE_STATION = new ResourceLocation("mtr", "packet_update_station");
	ResourceLocation PACKET_DELETE_STATION = new ResourceLocation("mtr", "packet_delete_station");
	ResourceLocation PACKET_UPDATE_PLATFORM = new ResourceLocation("mtr", "packet_update_platform");
	ResourceLocation PACKET_DELETE_PLATFORM = new ResourceLocation("mtr", "packet_delete_platform");
	ResourceLocation PACKET_UPDATE_ROUTE = new ResourceLocation("mtr", "packet_update_route");
	ResourceLocation PACKET_DELETE_ROUTE = new ResourceLocation("mtr", "packet_delete_route");
	ResourceLocation PACKET_UPDATE_LIFT = new ResourceLocation("mtr", "packet_update_lift");
	/** The railway data and schedules of the player's level, sent to a client. */
	ResourceLocation PACKET_SYNC_ALL = new ResourceLocation("mtr", "packet_sync_all");
}
