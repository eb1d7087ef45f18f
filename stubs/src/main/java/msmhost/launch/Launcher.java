// The example launcher: does the part of Forge's launcher that runs before the game. It puts the mod given on the
// command line and the stand-ins behind a class loader that applies the mods' mixins (named by MixinConfigs in their
// manifests) with the real Mixin library, then runs the stand-in Minecraft server or client main.
//   server <mod jar or classes dir> <world file> [game port]
//   client <mod jar or classes dir> <server host:port> <player name>
package msmhost.launch;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.Manifest;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
	private Launcher() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3 || !"server".equals(args[0]) && !"client".equals(args[0])) {
			System.err.println("Usage: server <mod> <world file> [game port] | client <mod> <host:port> <player name>");
			System.exit(2);
		}
		final TransformingClassLoader loader = new TransformingClassLoader(new URL[]{Paths.get(args[1]).toUri().toURL()}, Launcher.class.getClassLoader());
		HostMixinService.loader = loader;
		MixinBootstrap.init();
		final Set<String> configs = new LinkedHashSet<>();
		for (final URL url : Collections.list(loader.getResources("META-INF/MANIFEST.MF"))) {
			try (InputStream input = url.openStream()) {
				final String names = new Manifest(input).getMainAttributes().getValue("MixinConfigs");
				if (names != null) {
					Arrays.stream(names.split(",")).map(String::trim).forEach(configs::add);
				}
			}
		}
		configs.forEach(Mixins::addConfiguration);
		final HostMixinService service = (HostMixinService) MixinService.getService();
		service.enterDefaultPhase();
		loader.transformer = service.createTransformer();
		Thread.currentThread().setContextClassLoader(loader);
		final String main = "server".equals(args[0]) ? "net.minecraft.server.Main" : "net.minecraft.client.main.Main";
		Class.forName(main, true, loader).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
	}
}
