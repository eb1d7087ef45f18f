// Stand-in for Minecraft's dedicated server main, run by the example launcher: reads the example world file (its
// levels, their players and railways), loads the mods (Forge), starts MTR with the server in the working directory,
// opens the game port for the example client, reads the console and runs the server loop.
// Arguments: <world file> [game port, default 25565]
package net.minecraft.server;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mtr.MTR;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

public class Main {
	public static void main(String[] args) throws Exception {
		final JsonObject levels;
		try (Reader reader = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
			levels = new JsonParser().parse(reader).getAsJsonObject().getAsJsonObject("levels");
		}
		final MinecraftServer server = new MinecraftServer(new ArrayList<>(levels.keySet()));
		final Map<String, JsonElement> railways = new LinkedHashMap<>();
		for (final Map.Entry<String, JsonElement> level : levels.entrySet()) {
			for (final JsonElement element : level.getValue().getAsJsonObject().getAsJsonArray("players")) {
				final JsonObject player = element.getAsJsonObject();
				final JsonArray pos = player.getAsJsonArray("pos");
				final ServerPlayer serverPlayer = new ServerPlayer(UUID.fromString(player.get("uuid").getAsString()), player.get("name").getAsString(), null);
				serverPlayer.moveTo(pos.get(0).getAsDouble(), pos.get(1).getAsDouble(), pos.get(2).getAsDouble());
				server.addPlayer(serverPlayer, server.getLevel(level.getKey()));
			}
			railways.put(level.getKey(), level.getValue().getAsJsonObject().get("railway"));
		}
		ModLoader.load(Dist.DEDICATED_SERVER);
		MTR.onServerStarting(server, Paths.get(""), railways);
		final int port = args.length > 1 ? Integer.parseInt(args[1]) : 25565;
		server.listen(port);
		server.readConsole(System.in);
		System.out.println("Done: game port " + port + "; type update/delete to edit the railway, stop to stop");
		server.run();
		System.exit(0);
	}
}
