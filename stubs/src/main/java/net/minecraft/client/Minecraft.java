// Stand-in for Minecraft's client: a client thread that runs queued tasks 20 times a second, and the level, player
// and connection of the server it joined. The example client only joins remote servers (no integrated server).
package net.minecraft.client;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.thread.BlockableEventLoop;

public class Minecraft extends BlockableEventLoop {
	private static final Minecraft INSTANCE = new Minecraft();
	/** level */
	public volatile ClientLevel f_91073_;
	public volatile LocalPlayer player;
	private volatile Connection connection;
	/** Stands for Forge's client player join event. */
	public final List<Consumer<LocalPlayer>> joinEvents = new CopyOnWriteArrayList<>();
	/** Custom payloads from the server, handled on the network thread. */
	public volatile BiConsumer<ResourceLocation, FriendlyByteBuf> payloadHandler = (channel, buffer) -> {
	};

	/** getInstance */
	public static Minecraft m_91087_() {
		return INSTANCE;
	}

	/** getConnection */
	public Connection m_91403_() {
		return connection;
	}

	/** hasSingleplayerServer */
	public boolean m_91091_() {
		return false;
	}

	public void connect(String host, int port, String name) throws IOException {
		final Connection newConnection = new Connection(new Socket(host, port));
		newConnection.send(MinecraftServer.LOGIN, new FriendlyByteBuf(Unpooled.buffer()).m_130070_(name));
		newConnection.readOne((channel, buffer) -> {
			final ClientLevel level = new ClientLevel(new ResourceLocation(buffer.m_130136_(256)));
			final LocalPlayer localPlayer = new LocalPlayer(MinecraftServer.offlineUuid(name), name);
			localPlayer.moveTo(0.5, 64, 0.5);
			level.addPlayer(localPlayer);
			execute(() -> {
				f_91073_ = level;
				player = localPlayer;
				connection = newConnection;
				joinEvents.forEach(event -> event.accept(localPlayer));
			});
		});
		newConnection.startReading("Netty Client IO", (channel, buffer) -> payloadHandler.accept(channel, buffer), () -> execute(() -> {
			connection = null;
			f_91073_ = null;
		}));
	}

	/** Runs the client loop on the calling thread. */
	public void run() {
		while (runTick(() -> {
		})) {
		}
	}
}
