// Stand-in for MTR's server-side Registry: packet receivers, tick events and packets sent to a player's client.
package mtr;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class Registry {
	private static final Map<ResourceLocation, PacketCallback> RECEIVERS = new ConcurrentHashMap<>();
	private static final List<Consumer<MinecraftServer>> TICK_EVENTS = new CopyOnWriteArrayList<>();

	public static void registerNetworkReceiver(ResourceLocation id, PacketCallback callback) {
		RECEIVERS.put(id, callback);
	}

	public static void registerTickEvent(Consumer<MinecraftServer> event) {
		TICK_EVENTS.add(event);
	}

	public static void sendToPlayer(ServerPlayer player, ResourceLocation id, FriendlyByteBuf packet) {
		if (player.connection != null) {
			player.connection.send(id, packet);
		}
	}

	static void receive(MinecraftServer server, ServerPlayer player, ResourceLocation id, FriendlyByteBuf packet) {
		final PacketCallback callback = RECEIVERS.get(id);
		if (callback != null) {
			callback.packetCallback(server, player, packet);
		}
	}

	static void tick(MinecraftServer server) {
		TICK_EVENTS.forEach(event -> event.accept(server));
	}

	@FunctionalInterface
	public interface PacketCallback {
		void packetCallback(MinecraftServer server, ServerPlayer player, FriendlyByteBuf packet);
	}
}
