// Stand-in for MTR's mod class and its server-side hooks; MTR.class also anchors MTR's bundled website assets. At
// server start it reads each level's railway from the world file, points Webserver at the server and starts it with
// config/mtr_webserver_port.txt; each tick it simulates every level's trains, then runs the Registry tick events, and
// once a second sends each connected client the railway of its level. Console lines stand for a player's GUI edits:
//   update <player> <station|route|platform> <id> <colour> <name...>
//   delete <player> <station|route|platform> <id>
package mtr;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.buffer.Unpooled;

import mtr.data.RailwayData;
import mtr.data.Route;
import mtr.data.Station;
import mtr.data.TransportMode;
import mtr.packet.IPacket;
import mtr.packet.PacketTrainDataGuiServer;
import mtr.servlet.Webserver;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class MTR {
	private static int ticks;

	public static void onServerStarting(MinecraftServer server, Path gameDirectory, Map<String, JsonElement> railways) {
		railways.forEach((dimension, railway) -> RailwayData.load(server.getLevel(dimension), railway));
		server.setPayloadHandler((player, id, packet) -> Registry.receive(server, player, id, packet));
		server.addTickEvent(MTR::tick);
		server.addJoinEvent(MTR::syncToPlayer);
		server.addStopEvent(Webserver::stop);
		server.registerCommand("update", (ignored, words) -> edit(server, words, false));
		server.registerCommand("delete", (ignored, words) -> edit(server, words, true));
		Webserver.callback = server::execute;
		Webserver.getWorlds = () -> {
			final List<Level> worlds = new ArrayList<>();
			server.m_129785_().forEach(worlds::add);
			return worlds;
		};
		Webserver.start(gameDirectory.resolve("config").resolve("mtr_webserver_port.txt"));
	}

	private static void tick(MinecraftServer server) {
		for (final ServerLevel level : server.m_129785_()) {
			final RailwayData railwayData = RailwayData.getInstance(level);
			if (railwayData != null) {
				railwayData.simulateTrains();
			}
		}
		Registry.tick(server);
		if (++ticks % 20 == 0) {
			server.m_6846_().m_11314_().forEach(MTR::syncToPlayer);
		}
	}

	private static void syncToPlayer(ServerPlayer player) {
		final RailwayData railwayData = RailwayData.getInstance(player.m_20193_());
		if (railwayData == null || player.connection == null) {
			return;
		}
		final JsonObject json = new JsonObject();
		json.add("stations", RailwayData.GSON.toJsonTree(railwayData.stations));
		json.add("platforms", RailwayData.GSON.toJsonTree(railwayData.platforms));
		json.add("routes", RailwayData.GSON.toJsonTree(railwayData.routes));
		json.add("depots", RailwayData.GSON.toJsonTree(railwayData.depots));
		json.add("schedules", RailwayData.GSON.toJsonTree(railwayData.getSchedules()));
		Registry.sendToPlayer(player, IPacket.PACKET_SYNC_ALL, new FriendlyByteBuf(Unpooled.buffer()).m_130087_(json.toString().getBytes(StandardCharsets.UTF_8)));
	}

	private static void edit(MinecraftServer server, String[] words, boolean isDelete) {
		final ServerPlayer player = words.length < (isDelete ? 4 : 6) ? null : server.findPlayer(words[1]);
		if (player == null) {
			System.out.println("Usage: update <player> <station|route|platform> <id> <colour> <name...> | delete <player> <station|route|platform> <id>");
			return;
		}
		final FriendlyByteBuf packet = new FriendlyByteBuf(Unpooled.buffer()).writeLong(Long.parseLong(words[3]));
		if (!isDelete) {
			packet.m_130070_(TransportMode.TRAIN.name());
			packet.m_130070_(String.join(" ", Arrays.copyOfRange(words, 5, words.length)));
			packet.writeInt(Integer.parseInt(words[4]));
		}
		switch (words[2]) {
			case "station":
				PacketTrainDataGuiServer.receiveUpdateOrDeleteC2S(server, player, packet, isDelete ? IPacket.PACKET_DELETE_STATION : IPacket.PACKET_UPDATE_STATION,
						data -> data.stations, data -> data.dataCache.stationIdMap, (id, mode) -> new Station(id), isDelete);
				break;
			case "route":
				PacketTrainDataGuiServer.receiveUpdateOrDeleteC2S(server, player, packet, isDelete ? IPacket.PACKET_DELETE_ROUTE : IPacket.PACKET_UPDATE_ROUTE,
						data -> data.routes, data -> data.dataCache.routeIdMap, Route::new, isDelete);
				break;
			case "platform":
				PacketTrainDataGuiServer.receiveUpdateOrDeleteC2S(server, player, packet, isDelete ? IPacket.PACKET_DELETE_PLATFORM : IPacket.PACKET_UPDATE_PLATFORM,
						data -> data.platforms, data -> data.dataCache.platformIdMap, (id, mode) -> null, isDelete);
				break;
			default:
				System.out.println("Unknown kind: " + words[2]);
		}
	}
}
