// Stand-in for MTR's server side of its GUI packets. An update packet holds the id, transport mode, name and colour;
// a delete packet only the id. The change is applied on the server thread.
package mtr.packet;

import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import mtr.data.NameColorDataBase;
import mtr.data.RailwayData;
import mtr.data.TransportMode;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PacketTrainDataGuiServer {
	@SuppressWarnings("unchecked")
	public static void receiveUpdateOrDeleteC2S(MinecraftServer minecraftServer, ServerPlayer player, FriendlyByteBuf packet, ResourceLocation packetId, Function<RailwayData, Set<? extends NameColorDataBase>> dataSet, Function<RailwayData, Map<Long, ? extends NameColorDataBase>> cacheMap, BiFunction<Long, TransportMode, ? extends NameColorDataBase> createDataWithId, boolean isDelete) {
		final long id = packet.readLong();
		final TransportMode transportMode = isDelete ? null : TransportMode.valueOf(packet.m_130136_(32));
		final String name = isDelete ? null : packet.m_130136_(256);
		final int color = isDelete ? 0 : packet.readInt();
		minecraftServer.execute(() -> {
			final RailwayData railwayData = RailwayData.getInstance(player.m_20193_());
			if (railwayData == null || RailwayData.hasNoPermission(player)) {
				return;
			}
			NameColorDataBase data = cacheMap.apply(railwayData).get(id);
			if (isDelete) {
				if (data != null) {
					dataSet.apply(railwayData).remove(data);
				}
			} else {
				if (data == null) {
					data = createDataWithId.apply(id, transportMode);
					if (data == null) {
						return;
					}
					((Set<NameColorDataBase>) dataSet.apply(railwayData)).add(data);
				}
				data.name = name;
				data.color = color;
			}
			railwayData.dataCache.sync();
		});
	}
}
