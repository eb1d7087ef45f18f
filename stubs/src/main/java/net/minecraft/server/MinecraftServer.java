// Stand-in for Minecraft's dedicated server: levels, players, a loop of 20 ticks a second that first runs the tasks
// queued with execute, a game port that the example client joins over loopback TCP, and a console. The hooks
// (tick, join, payload, stop, commands) stand for the Forge events that mods such as MTR listen to.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;

public class MinecraftServer extends BlockableEventLoop {
	public static final ResourceLocation LOGIN = new ResourceLocation("minecraft", "login");
	private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
	private final PlayerList playerList = new PlayerList();
	private final List<Consumer<MinecraftServer>> tickEvents = new CopyOnWriteArrayList<>();
	private final List<Consumer<ServerPlayer>> joinEvents = new CopyOnWriteArrayList<>();
	private final List<Runnable> stopEvents = new CopyOnWriteArrayList<>();
	private final Map<String, BiConsumer<MinecraftServer, String[]>> commands = new ConcurrentHashMap<>();
	private volatile PayloadHandler payloadHandler = (player, channel, buffer) -> {
	};
	private volatile Thread serverThread;
	private volatile boolean running = true;

	public MinecraftServer(List<String> dimensions) {
		for (final String dimension : dimensions) {
			levels.put(dimension, new ServerLevel(new ResourceLocation(dimension)));
		}
	}

	/** getPlayerList */
	public PlayerList m_6846_() {
		return playerList;
	}

	/** getAllLevels */
	public Iterable<ServerLevel> m_129785_() {
		return new ArrayList<>(levels.values());
	}

	/** isSameThread */
	public boolean m_18695_() {
		// serverThread is only set in run, so this is false on every thread before run starts;
		// Minecraft gives the server its thread when it is made.
		return Thread.currentThread() == serverThread;
	}

	public ServerLevel getLevel(String dimension) {
		return levels.get(dimension);
	}

	public ServerLevel overworld() {
		// Gives the first dimension passed to the constructor, not the minecraft:overworld level
		// that Minecraft looks up; with no levels this throws NoSuchElementException.
		return levels.values().iterator().next();
	}

	public void addTickEvent(Consumer<MinecraftServer> event) {
		tickEvents.add(event);
	}

	public void addJoinEvent(Consumer<ServerPlayer> event) {
		joinEvents.add(event);
	}

	public void addStopEvent(Runnable event) {
		stopEvents.add(event);
	}

	public void setPayloadHandler(PayloadHandler payloadHandler) {
		this.payloadHandler = payloadHandler;
	}

	public void registerCommand(String name, BiConsumer<MinecraftServer, String[]> command) {
		commands.put(name, command);
	}

	public void addPlayer(ServerPlayer player, ServerLevel level) {
		level.addPlayer(player);
		playerList.m_11314_().add(player);
	}

	public ServerPlayer findPlayer(String name) {
		for (final ServerPlayer player : playerList.m_11314_()) {
			if (player.m_7755_().getString().equalsIgnoreCase(name)) {
				return player;
			}
		}
		return null;
	}

	public static UUID offlineUuid(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the server loop on the calling thread until stop. */
	public void run() {
		serverThread = Thread.currentThread();
		// Each tick handler runs inside runSafely, so a throwing handler only prints its stack
		// trace and the loop goes on, while in Minecraft an exception in a tick ends the server
		// with a crash report.
		while (running && runTick(() -> tickEvents.forEach(event -> runSafely(() -> event.accept(this))))) {
		}
		stopEvents.forEach(MinecraftServer::runSafely);
	}

	public void stop() {
		running = false;
	}

	/** Accepts clients on the loopback game port; each first sends its player name on the login channel. */
	public void listen(int port) throws IOException {
		final ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon("Server connections", () -> {
			while (running) {
				try {
					final Socket socket = serverSocket.accept();
					daemon("Server login", () -> login(socket));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	private void login(Socket socket) {
		try {
			final Connection connection = new Connection(socket);
			final String[] name = new String[1];
			connection.readOne((channel, buffer) -> name[0] = buffer.m_130136_(16));
			final ServerPlayer player = new ServerPlayer(offlineUuid(name[0]), name[0], connection);
			execute(() -> {
				final ServerLevel level = overworld();
				player.moveTo(0.5, 64, 0.5);
				addPlayer(player, level);
				connection.send(LOGIN, new FriendlyByteBuf(Unpooled.buffer()).m_130070_(level.m_46472_().m_135782_().toString()));
				joinEvents.forEach(event -> event.accept(player));
			});
			connection.startReading("Netty Server IO", (channel, buffer) -> payloadHandler.receive(player, channel, buffer), () -> execute(() -> {
				playerList.m_11314_().remove(player);
				player.m_20193_().removePlayer(player);
			}));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Reads console lines; each runs its command on the console thread, as a packet handler runs on the network thread. */
	public void readConsole(InputStream input) {
		daemon("Server console handler", () -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					final String[] words = line.trim().split("\\s+");
					if ("stop".equals(words[0])) {
						stop();
						return;
					}
					final BiConsumer<MinecraftServer, String[]> command = commands.get(words[0]);
					if (command == null) {
						System.out.println("Unknown command: " + words[0]);
					} else {
						// Minecraft queues console lines and runs them on the server thread, so a
						// command here that touches game state must hand that work to execute
						// itself.
						runSafely(() -> command.accept(this, words));
					}
				}
			} catch (IOException ignored) {
			}
		});
	}

	private static void daemon(String name, Runnable runnable) {
		final Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		thread.start();
	}

	@FunctionalInterface
	public interface PayloadHandler {
		void receive(ServerPlayer player, ResourceLocation channel, FriendlyByteBuf buffer);
	}
}
