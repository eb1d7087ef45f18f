// Stand-in for Forge's mod loader: finds each mod (a root holding META-INF/mods.toml), builds its @Mod class with a
// mod event bus of its own, registers that mod's @Mod.EventBusSubscriber classes for this side on the mod bus, then
// posts common setup and this side's setup. Class files are scanned with ASM, without loading them.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ModLoader {
	private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
	private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

	private ModLoader() {
	}

	public static void load(Dist dist) throws Exception {
		final ClassLoader loader = ModLoader.class.getClassLoader();
		final Set<String> roots = new LinkedHashSet<>();
		for (final URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
			roots.add(url.toString());
		}
		final Map<String, IEventBus> buses = new LinkedHashMap<>();
		for (final String root : roots) {
			final List<String> mods = new ArrayList<>();
			final List<String> subscribers = new ArrayList<>();
			for (final byte[] bytes : classFiles(new URL(root))) {
				final String[] name = new String[1];
				new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
					@Override
					public void visit(int version, int access, String className, String signature, String superName, String[] interfaces) {
						name[0] = className.replace('/', '.');
					}

					@Override
					public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
						if (MOD.equals(descriptor)) {
							mods.add(name[0]);
						} else if (SUBSCRIBER.equals(descriptor)) {
							subscribers.add(name[0]);
						}
						return null;
					}
				}, ClassReader.SKIP_CODE);
			}
			for (final String mod : mods) {
				final Class<?> modClass = Class.forName(mod, true, loader);
				final IEventBus bus = new IEventBus();
				buses.put(modClass.getAnnotation(Mod.class).value(), bus);
				FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(bus));
				modClass.getConstructor().newInstance();
				FMLJavaModLoadingContext.set(null);
			}
			for (final String subscriber : subscribers) {
				final Class<?> subscriberClass = Class.forName(subscriber, false, loader);
				final Mod.EventBusSubscriber annotation = subscriberClass.getAnnotation(Mod.EventBusSubscriber.class);
				final IEventBus bus = buses.get(annotation.modid());
				// Only MOD-bus subscribers are registered here, while Forge also registers
				// FORGE-bus ones on its global event bus; and an empty modid finds no bus in this
				// stub unless some mod's id is empty, whereas Forge takes the id of the mod in the
				// same file.
				if (annotation.bus() == Mod.EventBusSubscriber.Bus.MOD && bus != null && Arrays.asList(annotation.value()).contains(dist)) {
					bus.register(subscriberClass);
				}
			}
		}
		// Each bus gets both setup events before the next bus gets any, while Forge runs each
		// setup phase across all mods before starting the next phase.
		for (final IEventBus bus : buses.values()) {
			bus.post(new FMLCommonSetupEvent());
			bus.post(dist == Dist.CLIENT ? new FMLClientSetupEvent() : new FMLDedicatedServerSetupEvent());
		}
	}

	private static List<byte[]> classFiles(URL modsToml) throws Exception {
		final List<byte[]> classes = new ArrayList<>();
		if ("jar".equals(modsToml.getProtocol())) {
			final JarFile jar = ((JarURLConnection) modsToml.openConnection()).getJarFile();
			for (final JarEntry entry : Collections.list(jar.entries())) {
				if (entry.getName().endsWith(".class")) {
					try (InputStream input = jar.getInputStream(entry)) {
						classes.add(input.readAllBytes());
					}
				}
			}
		} else {
			final Path root = Paths.get(modsToml.toURI()).getParent().getParent();
			try (Stream<Path> files = Files.walk(root)) {
				for (final Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
					classes.add(readAll(file));
				}
			}
		}
		return classes;
	}

	private static byte[] readAll(Path file) {
		try {
			return Files.readAllBytes(file);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
