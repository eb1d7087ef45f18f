// Stand-in for Minecraft's Direction; the mod only uses its Axis.
package net.minecraft.core;

public final class Direction {
	private Direction() {
	}

	public enum Axis {X, Y, Z}
}
