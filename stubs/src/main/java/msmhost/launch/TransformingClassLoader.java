// The example launcher's game class loader: child-first for game classes (the mod and the stand-ins), which it
// defines itself after the Mixin transformer has applied the mods' mixins; the JDK, Mixin, ASM, the shared libraries
// and this launcher come from the parent.
package msmhost.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class TransformingClassLoader extends URLClassLoader {
	private static final String[] PARENT_PACKAGES = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
			"org.objectweb.asm.", "msmhost.launch.", "com.google.gson.", "org.apache.logging.", "io.netty.", "org.junit."};

	static {
		registerAsParallelCapable();
	}

	volatile IMixinTransformer transformer;

	TransformingClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		for (final String prefix : PARENT_PACKAGES) {
			if (name.startsWith(prefix)) {
				return super.loadClass(name, resolve);
			}
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> loaded = findLoadedClass(name);
			if (loaded == null) {
				byte[] bytes = classBytes(name);
				if (bytes == null) {
					return super.loadClass(name, resolve);
				}
				if (transformer != null) {
					bytes = transformer.transformClassBytes(name, name, bytes);
				}
				loaded = defineClass(name, bytes, 0, bytes.length);
			}
			if (resolve) {
				resolveClass(loaded);
			}
			return loaded;
		}
	}

	/** The untransformed bytes of a class, from this loader's own jars first, then the parent's class path. */
	byte[] classBytes(String name) {
		final String path = name.replace('.', '/') + ".class";
		URL url = findResource(path);
		if (url == null) {
			url = getParent().getResource(path);
		}
		if (url == null) {
			return null;
		}
		try (InputStream input = url.openStream()) {
			return input.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}
}
