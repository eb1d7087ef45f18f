// Stand-in for Minecraft's Player: identity, position, look direction and level.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Player {
	private final UUID uuid;
	private final Component name;
	private volatile double x;
	private volatile double y;
	private volatile double z;
	/**
	 * Stored as given, starting at (0, 0, 1); Minecraft's getLookAngle computes it from the pitch
	 * and yaw.
	 */
	private volatile Vec3 look = new Vec3(0, 0, 1);
	private Level level;

	public Player(UUID uuid, String name) {
		this.uuid = uuid;
		this.name = new Component(name);
	}

	/** getUUID */
	public UUID m_20148_() {
		return uuid;
	}

	/** getName */
	public Component m_7755_() {
		return name;
	}

	/** getX */
	public double m_20185_() {
		return x;
	}

	/** getY */
	public double m_20186_() {
		return y;
	}

	/** getZ */
	public double m_20189_() {
		return z;
	}

	/** blockPosition */
	public BlockPos m_20183_() {
		return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	/** getLookAngle */
	public Vec3 m_20154_() {
		return look;
	}

	/** level */
	public Level m_20193_() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public void moveTo(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void lookAt(Vec3 look) {
		this.look = look;
	}
}
