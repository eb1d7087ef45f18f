// Stand-in for Minecraft's ServerPlayer: a player on the server, with a connection when a client plays it.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
	public final Connection connection;

	public ServerPlayer(UUID uuid, String name, Connection connection) {
		super(uuid, name);
		this.connection = connection;
	}
}
