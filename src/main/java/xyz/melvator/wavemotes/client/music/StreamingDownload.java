package xyz.melvator.wavemotes.client.music;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Downloads a track to disk while handing out readers that follow the bytes as they are
 * written. The download is rejected unless it starts with an Ogg header, playback may begin
 * after roughly 96 KiB, and the finished file is moved under its real name in one atomic step.
 */
@Environment(EnvType.CLIENT)
public final class StreamingDownload implements AutoCloseable {
    /** Bytes that have to arrive before playback may start. */
    private static final long HEAD_START_BYTES = 96 * 1024;
    /**
     * A tail reader gives up with an IOException after 30 seconds in one read call without a
     * single new byte.
     */
    private static final long STALL_MILLIS = 30_000;
    /**
     * How often a waiting tail reader checks the written count again.
     */
    private static final long POLL_MILLIS = 20;

    /** Guards file operations and the registry of running transfers by target. */
    private static final Object FILES = new Object();
    /**
     * Keyed by absolute, normalized target and holding only the newest transfer for it. Only that
     * transfer may move its file onto the target and delete the marker.
     */
    private static final Map<Path, StreamingDownload> ACTIVE = new HashMap<>();

    private final Path target;
    private final Path writing;
    private volatile Path finishedFile;
    private volatile InputStream networkInput;
    /** Present while a transfer for the target is running. */
    private final Path marker;

    private final Thread thread;
    private final CountDownLatch ready = new CountDownLatch(1);
    private final AtomicLong written = new AtomicLong();
    private final AtomicBoolean done = new AtomicBoolean();
    private final AtomicReference<Exception> failure = new AtomicReference<>();
    private volatile boolean cancelled;

    /** Supplies the response stream. It is opened on the download thread, so it may block. */
    @Environment(EnvType.CLIENT)
    public interface Source {
        InputStream open() throws Exception;
    }

    private StreamingDownload(Source source, Path target, Path marker) {
        this.target = target;
        // A hidden, random name next to the target. Two transfers for one target never share a
        // file, and the move stays inside one directory.
        this.writing = target.resolveSibling("." + target.getFileName() + "." + UUID.randomUUID() + ".download");
        this.marker = marker;
        this.thread = new Thread(() -> pump(source), "WaveChat-Music-Download");
        // Daemon, so an unfinished transfer never keeps the JVM from exiting.
        this.thread.setDaemon(true);
    }

    public static Path markerOf(Path target) {
        return target.resolveSibling(target.getFileName() + ".part");
    }

    /**
     * Starts the download for {@code target}. Never returns null: the caller gets something
     * that can be read whether the bytes are already here or still arriving.
     */
    public static StreamingDownload start(Source source, Path target) throws IOException {
        // Normalized so different spellings of one path share a single ACTIVE key.
        target = target.toAbsolutePath().normalize();
        Path directory = target.getParent();
        if (directory != null) {
            Files.createDirectories(directory);
        }
        synchronized (FILES) {
            StreamingDownload live = new StreamingDownload(source, target, markerOf(target));
            // Created before the thread starts, so a TailStream opened right after start() always
            // finds the file. createFile throws if that name already exists.
            Files.createFile(live.writing);
            Files.writeString(live.marker, "downloading");
            // Replacing an earlier entry makes that transfer a non-owner. When it finishes, its
            // bytes stay under its temporary name.
            ACTIVE.put(target, live);
            live.thread.start();
            return live;
        }
    }

    private void pump(Source source) {
        Exception problem = null;
        try (InputStream in = source.open(); OutputStream out = Files.newOutputStream(writing)) {
            // Published so close() can close the stream and break a read blocked on this thread.
            networkInput = in;
            // A close() that ran before the stream was published had nothing to close. This check
            // catches that case.
            if (cancelled) {
                throw new IOException("download cancelled");
            }
            // readNBytes returns fewer than 4 bytes only at end of stream, so a body shorter than
            // the header is rejected too.
            byte[] header = in.readNBytes(4);
            if (header.length != 4 || header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') {
                throw new IOException("what came back is not audio");
            }
            out.write(header);
            out.flush();
            // Only flushed bytes are counted, and readers never read past this count.
            written.set(4);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while (!cancelled && (read = in.read(buffer)) >= 0) {
                if (read == 0) {
                    continue;
                }
                out.write(buffer, 0, read);
                // Flushed per chunk so readers tailing the file can read every counted byte.
                out.flush();
                long total = written.addAndGet(read);
                // Counting down more than once is harmless; the latch stays at zero.
                if (total >= HEAD_START_BYTES) {
                    ready.countDown();
                }
            }
            if (cancelled) {
                throw new IOException("download cancelled");
            }
        } catch (Exception e) {
            problem = e;
        } finally {
            networkInput = null;
            // finish runs before done is set, so anyone who sees done also sees finishedFile and
            // failure settled. The last countDown releases awaitStart for failures and for files
            // under 96 KiB.
            finish(problem);
            done.set(true);
            ready.countDown();
        }
    }

    /** Persists the file (or throws it away) and unregisters the transfer, in that order. */
    private void finish(Exception problem) {
        synchronized (FILES) {
            // Decided under FILES, so a concurrent start() cannot change ownership halfway
            // through.
            boolean owner = ACTIVE.get(target) == this;
            try {
                // A cancelled transfer is deleted even if it owns the target.
                if (problem != null || cancelled) {
                    Files.deleteIfExists(writing);
                } else if (owner) {
                    try {
                        Files.move(writing, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    } catch (AtomicMoveNotSupportedException e) {
                        Files.move(writing, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    finishedFile = target;
                } else {
                    // Superseded while it ran: keep the bytes, just not under someone else's name.
                    finishedFile = writing;
                }
                if (owner) {
                    Files.deleteIfExists(marker);
                    ACTIVE.remove(target);
                }
            } catch (Exception e) {
                if (problem == null) {
                    problem = e;
                }
            }
            if (problem != null) {
                failure.compareAndSet(null, problem);
            }
        }
    }

    /** Waits until enough bytes have arrived to start playback. Throws if the transfer failed. */
    public void awaitStart() throws Exception {
        // Every path out of pump counts this down, so the wait always ends with the transfer.
        ready.await();
        Exception problem = failure.get();
        if (problem != null) {
            throw problem;
        }
    }

    public boolean complete() {
        return done.get() && failure.get() == null && !cancelled;
    }

    public Exception failure() {
        return failure.get();
    }

    /** The file the bytes are (or were) at. */
    public Path file() {
        // Before finish this is the temporary file. After a failure it names a deleted file.
        return finishedFile == null ? writing : finishedFile;
    }

    public long bytes() {
        return written.get();
    }

    /**
     * Reads the finished file once the download is complete or its file is moved into place;
     * before that, returns a reader that follows the file as it grows.
     */
    public InputStream open() throws IOException {
        // Under FILES, so finish cannot move the temporary file between this check and the open.
        synchronized (FILES) {
            if (complete() || finishedFile != null) {
                return Files.newInputStream(file());
            }
            return new TailStream();
        }
    }

    /** Aborts the transfer and deletes the partial file. Does nothing once the download completed. */
    @Override
    public void close() {
        if (complete()) {
            return;
        }
        cancelled = true;
        // Recorded before the stream is closed, so the error the closed stream causes in pump does
        // not replace it.
        failure.compareAndSet(null, new IOException("download cancelled"));
        InputStream in = networkInput;
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        thread.interrupt();
        ready.countDown();
        // If pump already ran finish, running it again deletes the temporary file and unregisters
        // the transfer. Both steps tolerate repeats.
        if (done.get()) {
            finish(failure.get());
        }
    }

    @Environment(EnvType.CLIENT)
    private final class TailStream extends InputStream {
        /**
         * Opened once, on the temporary name, when the reader is created.
         */
        private final InputStream inner = Files.newInputStream(writing);
        private long position;

        TailStream() throws IOException {
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int read = read(one, 0, 1);
            return read < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            // Zero means this call has not waited yet. The stall timer starts at the first empty
            // pass of each read call.
            long waitedSince = 0;
            while (true) {
                long available = written.get() - position;
                if (available > 0) {
                    // Capped at the counted bytes so nothing unflushed is read. The cast holds
                    // because length is an int.
                    int read = inner.read(buffer, offset, (int) Math.min(length, available));
                    if (read > 0) {
                        position += read;
                        return read;
                    }
                }
                // End of stream only once the transfer is done and every counted byte is consumed.
                // A failed transfer raises instead of ending the stream short.
                if (done.get() && written.get() - position <= 0) {
                    Exception error = failure.get();
                    if (error != null) {
                        throw new IOException("audio download failed", error);
                    }
                    return -1;
                }
                long now = System.currentTimeMillis();
                if (waitedSince == 0) {
                    waitedSince = now;
                } else if (now - waitedSince > STALL_MILLIS) {
                    throw new IOException("the download stopped sending");
                }
                try {
                    TimeUnit.MILLISECONDS.sleep(POLL_MILLIS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and reports end of stream.
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
        }

        @Override
        public int available() {
            // Clamped to 0..Integer.MAX_VALUE.
            return (int) Math.max(0, Math.min(Integer.MAX_VALUE, written.get() - position));
        }

        @Override
        public void close() throws IOException {
            inner.close();
            // A reader closed after a failed or cancelled transfer also removes the partial file.
            if (done.get() && (failure.get() != null || cancelled)) {
                // Clean up after a failed or cancelled transfer.
                finish(failure.get());
            }
        }
    }

}
