// Stand-in for Minecraft's OggAudioStream (intermediary class_4228): decodes an Ogg Vorbis stream as it is read, with
// LWJGL's stb_vorbis push-data API; gives 16-bit signed little-endian PCM or float samples.
package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.sound.sampled.AudioFormat;

import it.unimi.dsi.fastutil.floats.FloatConsumer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public class class_4228 implements AutoCloseable {
	private final InputStream input;
	private final AudioFormat format;
	private long handle;
	private ByteBuffer buffer;
	private boolean inputDone;

	public class_4228(InputStream input) throws IOException {
		this.input = input;
		this.buffer = MemoryUtil.memAlloc(8192).limit(0);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer consumed = stack.mallocInt(1);
			IntBuffer error = stack.mallocInt(1);
			while (handle == 0L) {
				if (!readMore()) {
					close();
					throw new IOException("Failed to find Ogg file header");
				}
				handle = STBVorbis.stb_vorbis_open_pushdata(buffer, consumed, error, null);
				int code = error.get(0);
				if (handle == 0L && code != STBVorbis.VORBIS_need_more_data) {
					close();
					throw new IOException("Failed to read Ogg file " + code);
				}
			}
			buffer.position(buffer.position() + consumed.get(0));
			STBVorbisInfo info = STBVorbisInfo.malloc(stack);
			STBVorbis.stb_vorbis_get_info(handle, info);
			format = new AudioFormat(info.sample_rate(), 16, info.channels(), true, false);
		}
	}

	/** Adds input bytes after the unread part of the buffer; false at the end of the input. */
	private boolean readMore() throws IOException {
		if (inputDone) return false;
		if (buffer.limit() == buffer.capacity()) {
			if (buffer.position() > 0) {
				buffer.compact().flip();
			} else {
				int limit = buffer.limit();
				buffer = MemoryUtil.memRealloc(buffer, buffer.capacity() * 2);
				buffer.position(0).limit(limit);
			}
		}
		int start = buffer.position();
		int end = buffer.limit();
		byte[] chunk = new byte[buffer.capacity() - end];
		int read = input.read(chunk);
		if (read < 0) {
			inputDone = true;
			return false;
		}
		buffer.limit(end + read).position(end);
		buffer.put(chunk, 0, read);
		buffer.position(start);
		return true;
	}

	/** getFormat: 16-bit signed little-endian PCM at the stream's rate and channel count. */
	public AudioFormat method_19719() {
		return format;
	}

	/** Reads one chunk of interleaved float samples into {@code consumer}; false at the end of the stream. */
	public boolean method_59758(FloatConsumer consumer) throws IOException {
		if (handle == 0L) throw new IOException("Stream is closed");
		try (MemoryStack stack = MemoryStack.stackPush()) {
			PointerBuffer output = stack.mallocPointer(1);
			IntBuffer channels = stack.mallocInt(1);
			IntBuffer samples = stack.mallocInt(1);
			while (true) {
				int used = STBVorbis.stb_vorbis_decode_frame_pushdata(handle, buffer, channels, output, samples);
				buffer.position(buffer.position() + used);
				int error = STBVorbis.stb_vorbis_get_error(handle);
				if (error == STBVorbis.VORBIS_need_more_data) {
					if (!readMore()) return false;
					continue;
				}
				if (error != STBVorbis.VORBIS__no_error) throw new IOException("Failed to read Ogg file " + error);
				int count = samples.get(0);
				if (count > 0) {
					int channelCount = channels.get(0);
					PointerBuffer pointers = MemoryUtil.memPointerBuffer(output.get(0), channelCount);
					FloatBuffer[] data = new FloatBuffer[channelCount];
					for (int c = 0; c < channelCount; c++) data[c] = MemoryUtil.memFloatBuffer(pointers.get(c), count);
					for (int i = 0; i < count; i++) {
						for (int c = 0; c < channelCount; c++) consumer.accept(data[c].get(i));
					}
					return true;
				}
				if (used == 0 && !readMore()) return false;
			}
		}
	}

	/** read(size): at least {@code size} bytes of PCM (fewer at the end of the stream), little-endian 16-bit. */
	public ByteBuffer method_19720(int size) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(0, size));
		FloatConsumer toPcm = sample -> {
			int value = Math.round(Math.max(-1.0F, Math.min(1.0F, sample)) * 32767.0F);
			out.write(value);
			out.write(value >> 8);
		};
		while (out.size() < size && method_59758(toPcm)) {
			// each call decodes one frame
		}
		return ByteBuffer.wrap(out.toByteArray());
	}

	@Override
	public void close() throws IOException {
		if (handle != 0L) {
			STBVorbis.stb_vorbis_close(handle);
			handle = 0L;
		}
		if (buffer != null) {
			MemoryUtil.memFree(buffer);
			buffer = null;
		}
		input.close();
	}
}
