// Stand-in for MTR's client init: registers MTR's built-in train types, keeps ClientData in step with what the
// server sends, and hands every other packet to RegistryClient's receivers.
package mtr;

import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mtr.client.ClientData;
import mtr.client.TrainClientRegistry;
import mtr.data.TransportMode;
import mtr.packet.IPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class MTRClient {
	public static void init(Minecraft minecraft) {
		TrainClientRegistry.register("sp1900", TransportMode.TRAIN, new TrainClientRegistry.TrainProperties("sp1900", new Component("SP1900 EMU"), 0xC0C0C0));
		TrainClientRegistry.register("sp1900_mini", TransportMode.TRAIN, new TrainClientRegistry.TrainProperties("sp1900", new Component("SP1900 EMU (Mini)"), 0xC0C0C0));
		TrainClientRegistry.register("light_rail_1", TransportMode.TRAIN, new TrainClientRegistry.TrainProperties("light_rail_1", new Component("Light Rail 1"), 0xD2A623));
		TrainClientRegistry.register("ferry", TransportMode.BOAT, new TrainClientRegistry.TrainProperties("ferry", new Component("Ferry"), 0x2A70A8));
		TrainClientRegistry.register("cable_car", TransportMode.CABLE_CAR, new TrainClientRegistry.TrainProperties("cable_car", new Component("Cable Car"), 0xD21F1F));
		minecraft.payloadHandler = (id, packet) -> {
			if (IPacket.PACKET_SYNC_ALL.equals(id)) {
				final JsonObject json = new JsonParser().parse(new String(packet.m_130052_(), StandardCharsets.UTF_8)).getAsJsonObject();
				minecraft.execute(() -> ClientData.receive(json));
			} else {
				RegistryClient.receive(id, packet);
			}
		};
	}
}
