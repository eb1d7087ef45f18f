// Stand-in for MTR's client-side Registry: packet receivers, the player join event and packets sent to the server.
package mtr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class RegistryClient {
	private static final Map<ResourceLocation, Consumer<FriendlyByteBuf>> RECEIVERS = new ConcurrentHashMap<>();

	public static void registerNetworkReceiver(ResourceLocation id, Consumer<FriendlyByteBuf> callback) {
		RECEIVERS.put(id, callback);
	}

	public static void registerPlayerJoinEvent(Consumer<LocalPlayer> event) {
		Minecraft.m_91087_().joinEvents.add(event);
	}

	public static void sendToServer(ResourceLocation id, FriendlyByteBuf packet) {
		final Connection connection = Minecraft.m_91087_().m_91403_();
		if (connection == null) {
			throw new IllegalStateException("Not connected");
		}
		connection.send(id, packet);
	}

	static void receive(ResourceLocation id, FriendlyByteBuf packet) {
		final Consumer<FriendlyByteBuf> callback = RECEIVERS.get(id);
		if (callback != null) {
			callback.accept(packet);
		}
	}
}
