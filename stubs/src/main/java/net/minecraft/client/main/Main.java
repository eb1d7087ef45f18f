// Stand-in for Minecraft's client main, run by the example launcher: MTR's client init, the mods (Forge, client
// side), then it joins the server and runs the client loop.
// Arguments: <server host:port> <player name>
package net.minecraft.client.main;

import mtr.MTRClient;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

public class Main {
	public static void main(String[] args) throws Exception {
		final Minecraft minecraft = Minecraft.m_91087_();
		MTRClient.init(minecraft);
		ModLoader.load(Dist.CLIENT);
		final int colon = args[0].lastIndexOf(':');
		minecraft.connect(args[0].substring(0, colon), Integer.parseInt(args[0].substring(colon + 1)), args[1]);
		System.out.println("Joined " + args[0] + " as " + args[1]);
		minecraft.run();
	}
}
