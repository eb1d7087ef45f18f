// Stand-in for Minecraft's Level: a dimension with its players.
package net.minecraft.world.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class Level {
	private final ResourceKey<Level> dimension;
	/**
	 * Kept here for every level, unlike Minecraft, whose Level leaves m_6907_ abstract for
	 * subclasses.
	 */
	protected final List<Player> players = new CopyOnWriteArrayList<>();

	protected Level(ResourceLocation dimension) {
		this.dimension = new ResourceKey<>(dimension);
	}

	/** dimension */
	public ResourceKey<Level> m_46472_() {
		return dimension;
	}

	/** players */
	public List<? extends Player> m_6907_() {
		return players;
	}

	/** isClientSide */
	public abstract boolean m_5776_();

	public void addPlayer(Player player) {
		players.add(player);
		player.setLevel(this);
	}

	public void removePlayer(Player player) {
		players.remove(player);
	}
}
