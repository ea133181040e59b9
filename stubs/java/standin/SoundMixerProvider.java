// Stand-in for the machine's sound card: a Java Sound mixer (registered through META-INF/services under stubs/resources)
// whose SourceDataLine takes PCM at the pace a real card would play it, and counts what it was given, so playback runs
// on a machine without sound and a run can show that sound was played. Choose it over a real card with
// -Djavax.sound.sampled.SourceDataLine=standin.SoundMixerProvider#WaveChat stand-in speaker.
package standin;

import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Registers one software mixer whose only line type is a PCM source line. Each line drains its
 * buffer on the system clock at the format's frame rate, so writes keep the pace of a sound card.
 * Static counters add up the bytes and seconds written across all lines, and a shutdown hook
 * reports them at exit.
 */
public final class SoundMixerProvider extends MixerProvider {
	private static final Mixer.Info INFO = new Mixer.Info("WaveChat stand-in speaker", "WaveChat stand-ins",
			"Takes PCM at playing pace and counts it", "1") {};
	private static final Speaker SPEAKER = new Speaker();
	private static final AtomicLong BYTES = new AtomicLong();
	private static final AtomicLong MICROS = new AtomicLong();

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (BYTES.get() > 0) System.err.printf("[standin] the speaker played %d bytes of PCM (%.1f s)%n", BYTES.get(), MICROS.get() / 1e6);
		}, "standin-speaker-report"));
	}

	/** Bytes of PCM played so far in this JVM, by every line. */
	public static long bytesPlayed() { return BYTES.get(); }

	/** Seconds of sound those bytes make. */
	public static double secondsPlayed() { return MICROS.get() / 1e6; }

	@Override
	public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info.equals(INFO)) return SPEAKER;
		throw new IllegalArgumentException("no such mixer: " + info);
	}

	/** PCM of 8 or 16 bits, any rate and channel count. */
	private static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true),
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 8, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
			new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, AudioSystem.NOT_SPECIFIED, 8, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false)},
			32, AudioSystem.NOT_SPECIFIED);

	private static final class Speaker implements Mixer {
		@Override public Mixer.Info getMixerInfo() { return INFO; }
		@Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
		@Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		@Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? new Line.Info[] {LINE} : new Line.Info[0]; }
		@Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		@Override public boolean isLineSupported(Line.Info info) { return info != null && info.matches(LINE); }

		@Override
		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (!isLineSupported(info)) throw new IllegalArgumentException("the stand-in speaker only plays PCM: " + info);
			AudioFormat format = info instanceof DataLine.Info d && d.getFormats().length > 0 ? d.getFormats()[0] : null;
			return new Output(format != null && format.getSampleRate() != AudioSystem.NOT_SPECIFIED ? format : null);
		}

		@Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
		/**
		 * Open lines are not tracked, so this returns an empty array even while Output lines are
		 * open, unlike the Java Sound contract, which lists the source lines open on the mixer.
		 */
		@Override public Line[] getSourceLines() { return new Line[0]; }
		@Override public Line[] getTargetLines() { return new Line[0]; }
		@Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronisation"); }
		@Override public void unsynchronize(Line[] lines) {}
		@Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		@Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		/**
		 * The mixer has no open state: open and close do nothing and isOpen is always true,
		 * whereas a real Mixer opens, closes and reports that state.
		 */
		@Override public void open() {}
		@Override public void close() {}
		@Override public boolean isOpen() { return true; }
		@Override public Control[] getControls() { return new Control[0]; }
		@Override public boolean isControlSupported(Control.Type control) { return false; }
		@Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
		@Override public void addLineListener(LineListener listener) {}
		@Override public void removeLineListener(LineListener listener) {}
	}

	/**
	 * One output line. Its buffer drains at the format's frame rate while it runs, so write() blocks as a card's would and
	 * the position advances with the clock.
	 */
	private static final class Output implements SourceDataLine {
		private AudioFormat format;
		private int bufferSize;
		private boolean open, running;
		/** Frames written, and frames played up to {@code since} (the last time the clock was settled). */
		private long written, played;
		private long since;
		private final java.util.List<LineListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

		Output(AudioFormat format) { this.format = format; }

		/** Moves the played count on by the time that passed while running, never past what was written. */
		private synchronized void settle() {
			long now = System.nanoTime();
			if (running && format != null) played = Math.min(written, played + (long) ((now - since) / 1e9 * format.getFrameRate()));
			since = now;
		}

		private void tell(LineEvent.Type type) {
			for (LineListener l : listeners) l.update(new LineEvent(this, type, getLongFramePosition()));
		}

		@Override
		public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
			if (open) return;
			if (!LINE.isFormatSupported(format)) throw new IllegalArgumentException("the stand-in speaker only plays PCM: " + format);
			this.format = format;
			this.bufferSize = bufferSize > 0 ? bufferSize - bufferSize % format.getFrameSize() : (int) format.getFrameRate() / 2 * format.getFrameSize();
			open = true;
			written = played = 0;
			since = System.nanoTime();
			tell(LineEvent.Type.OPEN);
		}

		@Override
		public void open(AudioFormat format) throws LineUnavailableException { open(format, AudioSystem.NOT_SPECIFIED); }

		@Override
		public void open() throws LineUnavailableException {
			if (format == null) throw new LineUnavailableException("no format to open the stand-in line with");
			open(format);
		}

		@Override
		public int write(byte[] b, int off, int len) {
			if (len % format.getFrameSize() != 0) throw new IllegalArgumentException("not a whole number of frames: " + len);
			int done = 0;
			while (done < len) {
				int room;
				synchronized (this) {
					if (!open) break;
					settle();
					room = (int) Math.min(len - done, bufferSize - (written - played) * format.getFrameSize());
					room -= room % format.getFrameSize();
					if (room > 0) {
						written += room / format.getFrameSize();
						done += room;
						BYTES.addAndGet(room);
						MICROS.addAndGet((long) (room / format.getFrameSize() / format.getFrameRate() * 1e6));
						continue;
					}
					if (!running) break;
				}
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			return done;
		}

		@Override public synchronized void start() { settle(); if (!running) { running = true; tell(LineEvent.Type.START); } }
		@Override public synchronized void stop() { settle(); if (running) { running = false; tell(LineEvent.Type.STOP); } }
		@Override public synchronized void flush() { settle(); written = played; }

		@Override
		public void drain() {
			while (true) {
				synchronized (this) {
					settle();
					// A stopped line returns here at once with frames still queued, while Java
					// Sound's drain on a stopped line blocks until the line is started and its
					// queue empties.
					if (!running || !open || played >= written) return;
				}
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

		@Override public synchronized void close() { if (open) { open = running = false; tell(LineEvent.Type.CLOSE); } }
		@Override public synchronized boolean isOpen() { return open; }
		@Override public synchronized boolean isRunning() { return running; }
		@Override public synchronized boolean isActive() { settle(); return running && played < written; }
		@Override public AudioFormat getFormat() { return format; }
		@Override public int getBufferSize() { return bufferSize; }
		@Override public synchronized int available() { settle(); return (int) (bufferSize - (written - played) * format.getFrameSize()); }
		@Override public int getFramePosition() { return (int) getLongFramePosition(); }
		@Override public synchronized long getLongFramePosition() { settle(); return played; }
		@Override public long getMicrosecondPosition() { return format == null ? 0 : (long) (getLongFramePosition() / format.getFrameRate() * 1e6); }
		@Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		@Override public Line.Info getLineInfo() { return LINE; }
		@Override public Control[] getControls() { return new Control[0]; }
		@Override public boolean isControlSupported(Control.Type control) { return false; }
		@Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
		@Override public void addLineListener(LineListener listener) { listeners.add(listener); }
		@Override public void removeLineListener(LineListener listener) { listeners.remove(listener); }
	}
}
