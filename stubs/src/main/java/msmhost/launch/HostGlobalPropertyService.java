// The example launcher's global property store for Mixin (Forge's launcher keeps these on its blackboard).
package msmhost.launch;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

public class HostGlobalPropertyService implements IGlobalPropertyService {
	private final Map<String, Object> properties = new HashMap<>();

	@Override
	public IPropertyKey resolveKey(String name) {
		return new Key(name);
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized <T> T getProperty(IPropertyKey key) {
		return (T) properties.get(key.toString());
	}

	@Override
	public synchronized void setProperty(IPropertyKey key, Object value) {
		properties.put(key.toString(), value);
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized <T> T getProperty(IPropertyKey key, T defaultValue) {
		return properties.containsKey(key.toString()) ? (T) properties.get(key.toString()) : defaultValue;
	}

	@Override
	public synchronized String getPropertyString(IPropertyKey key, String defaultValue) {
		final Object value = properties.get(key.toString());
		return value == null ? defaultValue : value.toString();
	}

	private static final class Key implements IPropertyKey {
		private final String name;

		private Key(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
