// Stand-in for Minecraft's ClientLevel: the level a client sees.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
	public ClientLevel(ResourceLocation dimension) {
		super(dimension);
	}

	@Override
	public boolean m_5776_() {
		return true;
	}
}
