/*
 * After the server has handled a client packet that updates or deletes named railway data, this
 * records the change in RecentUpdatesStore under a type label and the id read from the packet. The
 * record is written in a task queued on the server thread, and only when the player passes the
 * permission check and the level has railway data.
 */
package top.telrivik.mtrmsm.mixin;

import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import mtr.data.NameColorDataBase;
import mtr.data.RailwayData;
import mtr.data.TransportMode;
import mtr.packet.IPacket;
import mtr.packet.PacketTrainDataGuiServer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.telrivik.mtrmsm.data.RecentUpdatesStore;

@Mixin(value = PacketTrainDataGuiServer.class, remap = false)
public class PacketTrainDataGuiServerMixin {

	@Inject(method = "receiveUpdateOrDeleteC2S", at = @At("RETURN"))
	private static void mtrmsm$afterUpdate(MinecraftServer minecraftServer, ServerPlayer player, FriendlyByteBuf packet, ResourceLocation packetId, Function<RailwayData, Set<? extends NameColorDataBase>> dataSet, Function<RailwayData, Map<Long, ? extends NameColorDataBase>> cacheMap, BiFunction<Long, TransportMode, ? extends NameColorDataBase> createDataWithId, boolean isDelete, CallbackInfo callbackInfo) {
		// Lift packets return here, before any buffer read or queued work.
		if (IPacket.PACKET_UPDATE_LIFT.equals(packetId)) {
			return;
		}
		String entityType = entityTypeOf(packetId);
		// This absolute read of the first eight bytes does not depend on how far the handled
		// method moved the reader index.
		long entityId = packet.getLong(0);
		Level level = player.m_20193_();
		// The checks and the store write run later as a queued task, using the values captured
		// above rather than the buffer.
		minecraftServer.execute(() -> {
			if (RailwayData.hasNoPermission(player)) {
				return;
			}
			if (RailwayData.getInstance(level) == null){
				return;
			}
			RecentUpdatesStore.markDirty(level, entityType, entityId);
		});
	}

	/**
	 * Update and delete packets of the same kind map to one label, and any other id gives null.
	 */
	private static String entityTypeOf(ResourceLocation packetId) {
		if (IPacket.PACKET_UPDATE_STATION.equals(packetId) || IPacket.PACKET_DELETE_STATION.equals(packetId)) {
			return "station";
		}
		if (IPacket.PACKET_UPDATE_ROUTE.equals(packetId) || IPacket.PACKET_DELETE_ROUTE.equals(packetId)) {
			return "route";
		}
		if (IPacket.PACKET_UPDATE_PLATFORM.equals(packetId) || IPacket.PACKET_DELETE_PLATFORM.equals(packetId)) {
			return "platform";
		}
		return null;
	}
}
