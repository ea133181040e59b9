package xyz.melvator.wavemotes.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Makes relayed dispatch at-most-once per player: each dispatch is written and forced to disk
 * before it happens, so a delivery the hub offers again is never shown twice, even across a
 * restart. One process at a time holds {@code <journal>.lock}.
 *
 * <p>File: a header {@code wavechat-dispatch 1 <hub> <community> <instance>}, then one line per
 * reservation {@code <epoch seconds> <player> <connection> <sha256 of the message JSON>}. Lines
 * older than a day are dropped when the journal is opened; a torn last line (no newline) is a
 * reservation that never returned and is dropped too. Anything else unexpected refuses to open.
 */
public final class NativeDispatchJournal implements AutoCloseable {
    private static final long KEEP_SECONDS = TimeUnit.DAYS.toSeconds(1);

    private final FileChannel lockChannel;
    private final FileLock lock;
    private final FileChannel out;
    private final Set<String> reserved = new HashSet<>();

    public NativeDispatchJournal(Path path, String hub, String community, String instance) throws IOException {
        Path lockPath = path.resolveSibling(path.getFileName() + ".lock");
        lockChannel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock held;
        try {
            held = lockChannel.tryLock();
        } catch (OverlappingFileLockException sameProcess) {
            held = null;
        }
        if (held == null) {
            lockChannel.close();
            throw new IOException("native dispatch journal is in use: " + lockPath);
        }
        lock = held;
        try {
            String header = "wavechat-dispatch 1 " + hub + " " + community + " " + instance;
            StringBuilder kept = new StringBuilder(header).append('\n');
            if (Files.exists(path)) {
                String text = Files.readString(path, StandardCharsets.UTF_8);
                List<String> lines = text.lines().toList();
                if (lines.isEmpty() || !lines.getFirst().equals(header)) {
                    throw new IOException("native dispatch journal belongs to another pairing: " + path);
                }
                long now = System.currentTimeMillis() / 1000L;
                int complete = Math.max(1, text.endsWith("\n") ? lines.size() : lines.size() - 1);
                for (String line : lines.subList(1, complete)) {
                    String[] field = line.split(" ");
                    if (field.length != 4 || !field[0].matches("[0-9]{1,19}")) {
                        throw new IOException("native dispatch journal is damaged: " + path);
                    }
                    if (now - Long.parseLong(field[0]) <= KEEP_SECONDS) {
                        reserved.add(key(field[1], field[2], field[3]));
                        kept.append(line).append('\n');
                    }
                }
            }
            // Rewritten whole through a temporary file, so a crash leaves the old or the new one.
            Path fresh = path.resolveSibling(path.getFileName() + ".new");
            try (FileChannel tmp = FileChannel.open(fresh, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                write(tmp, kept.toString());
            }
            Files.move(fresh, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            out = FileChannel.open(path, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException failed) {
            lock.release();
            lockChannel.close();
            throw failed;
        }
    }

    /**
     * True the first time this player, on this connection, is given this exact message state;
     * the reservation is on disk before it returns. False when it was given before.
     */
    public synchronized boolean reserve(UUID player, String context, NativeMessage payload) throws IOException {
        if (!context.matches("[0-9a-f]{32}")) {
            throw new IOException("invalid connection context");
        }
        String digest = digest(payload.toJson().toString());
        if (!reserved.add(key(player.toString(), context, digest))) {
            return false;
        }
        write(out, (System.currentTimeMillis() / 1000L) + " " + player + " " + context + " " + digest + "\n");
        return true;
    }

    @Override
    public synchronized void close() throws IOException {
        try {
            out.close();
        } finally {
            lock.release();
            lockChannel.close();
        }
    }

    private static void write(FileChannel channel, String text) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
        while (bytes.hasRemaining()) {
            channel.write(bytes);
        }
        channel.force(false);
    }

    private static String key(String player, String context, String digest) {
        return player + " " + context + " " + digest;
    }

    private static String digest(String json) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }
}
