// Stand-in for Minecraft's ServerLevel: a level held by the server.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
	public ServerLevel(ResourceLocation dimension) {
		super(dimension);
	}

	@Override
	public boolean m_5776_() {
		return false;
	}
}
