// Stand-in for MTR's built-in web server. MTR's own server is not rebuilt: start and stop only say what they would do.
package mtr.servlet;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.world.level.Level;

public class Webserver {
	/** Runs a task on the game thread. */
	public static Consumer<Runnable> callback;
	public static Supplier<List<Level>> getWorlds;

	public static void start(Path portFile) {
		System.out.println("[MTR] MTR's own web server would start here, port from " + portFile);
	}

	public static void stop() {
		System.out.println("[MTR] MTR's own web server would stop here");
	}
}
