// Stand-in for Minecraft's FriendlyByteBuf: a netty buffer with var-ints, UTF strings and byte arrays.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

/**
 * Unlike Minecraft's, which extends ByteBuf and passes every ByteBuf call through, this only wraps
 * one and offers a few calls; bad string or array lengths throw IllegalStateException where
 * Minecraft throws a DecoderException.
 */
public class FriendlyByteBuf {
	private final ByteBuf source;

	public FriendlyByteBuf(ByteBuf source) {
		this.source = source;
	}

	public long readLong() {
		return source.readLong();
	}

	public FriendlyByteBuf writeLong(long value) {
		source.writeLong(value);
		return this;
	}

	public long getLong(int index) {
		return source.getLong(index);
	}

	public int readInt() {
		return source.readInt();
	}

	public FriendlyByteBuf writeInt(int value) {
		source.writeInt(value);
		return this;
	}

	/** writeVarInt */
	public FriendlyByteBuf m_130130_(int value) {
		while ((value & -128) != 0) {
			source.writeByte(value & 127 | 128);
			value >>>= 7;
		}
		source.writeByte(value);
		return this;
	}

	/** readVarInt */
	public int m_130242_() {
		int value = 0;
		for (int shift = 0; ; shift += 7) {
			if (shift >= 35) {
				throw new IllegalStateException("VarInt too big");
			}
			final byte next = source.readByte();
			value |= (next & 127) << shift;
			if ((next & 128) == 0) {
				return value;
			}
		}
	}

	/** writeUtf */
	public FriendlyByteBuf m_130070_(String text) {
		return m_130087_(text.getBytes(StandardCharsets.UTF_8));
	}

	/** readUtf(maxLength) */
	public String m_130136_(int maxLength) {
		final int length = m_130242_();
		if (length < 0 || length > maxLength * 3 || length > source.readableBytes()) {
			throw new IllegalStateException("String length " + length + " out of bounds");
		}
		final String text = source.readCharSequence(length, StandardCharsets.UTF_8).toString();
		if (text.length() > maxLength) {
			throw new IllegalStateException("String longer than " + maxLength);
		}
		return text;
	}

	/** writeByteArray */
	public FriendlyByteBuf m_130087_(byte[] bytes) {
		m_130130_(bytes.length);
		source.writeBytes(bytes);
		return this;
	}

	/** readByteArray */
	public byte[] m_130052_() {
		final int length = m_130242_();
		if (length < 0 || length > source.readableBytes()) {
			throw new IllegalStateException("Byte array length " + length + " out of bounds");
		}
		final byte[] bytes = new byte[length];
		source.readBytes(bytes);
		return bytes;
	}

	/** The readable bytes, for sending the buffer over a connection. */
	public byte[] readableCopy() {
		final byte[] bytes = new byte[source.readableBytes()];
		source.getBytes(source.readerIndex(), bytes);
		return bytes;
	}
}
