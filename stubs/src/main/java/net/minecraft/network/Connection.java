// Stand-in for Minecraft's network Connection: framed custom payloads (channel id + bytes) over a TCP socket.
package net.minecraft.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.function.BiConsumer;

import io.netty.buffer.Unpooled;

import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft's Connection, which sends packet objects over a Netty channel, this one writes
 * each payload to a blocking socket as a modified-UTF channel id, a 4-byte length and the bytes.
 */
public class Connection {
	private final Socket socket;
	private final DataInputStream input;
	private final DataOutputStream output;

	public Connection(Socket socket) throws IOException {
		this.socket = socket;
		socket.setTcpNoDelay(true);
		input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	public synchronized void send(ResourceLocation channel, FriendlyByteBuf payload) {
		try {
			final byte[] bytes = payload.readableCopy();
			output.writeUTF(channel.toString());
			output.writeInt(bytes.length);
			output.write(bytes);
			output.flush();
		} catch (IOException e) {
			close();
		}
	}

	/** Reads one frame; the caller's thread blocks until it arrives. */
	public void readOne(BiConsumer<ResourceLocation, FriendlyByteBuf> handler) throws IOException {
		final ResourceLocation channel = new ResourceLocation(input.readUTF());
		final byte[] bytes = new byte[input.readInt()];
		input.readFully(bytes);
		handler.accept(channel, new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
	}

	/** Reads frames on a daemon thread (Minecraft's network thread) until the socket closes. */
	public void startReading(String threadName, BiConsumer<ResourceLocation, FriendlyByteBuf> handler, Runnable onClose) {
		final Thread thread = new Thread(() -> {
			try {
				while (true) {
					readOne(handler);
				}
			} catch (IOException e) {
				close();
				onClose.run();
			}
		}, threadName);
		thread.setDaemon(true);
		thread.start();
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}
}
