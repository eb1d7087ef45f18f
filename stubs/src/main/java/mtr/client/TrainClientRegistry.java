// Stand-in for MTR's TrainClientRegistry: the train types a client knows, per transport mode, in registration order.
package mtr.client;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import mtr.data.TransportMode;

import net.minecraft.network.chat.Component;

public class TrainClientRegistry {
	private static final Map<TransportMode, Map<String, TrainProperties>> REGISTRY = new EnumMap<>(TransportMode.class);

	public static void register(String id, TransportMode transportMode, TrainProperties properties) {
		REGISTRY.computeIfAbsent(transportMode, mode -> new LinkedHashMap<>()).put(id, properties);
	}

	public static void forEach(TransportMode transportMode, BiConsumer<String, TrainProperties> consumer) {
		REGISTRY.getOrDefault(transportMode, new LinkedHashMap<>()).forEach(consumer);
	}

	public static class TrainProperties {
		public final String baseTrainType;
		public final Component name;
		public final int color;

		public TrainProperties(String baseTrainType, Component name, int color) {
			this.baseTrainType = baseTrainType;
			this.name = name;
			this.color = color;
		}
	}
}
