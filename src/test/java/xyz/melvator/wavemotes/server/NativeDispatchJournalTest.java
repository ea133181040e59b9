/*
 * Checks NativeDispatchJournal, a log file that grants each delivery of a given message state to a
 * player on a connection only once. That still holds after the journal is closed and opened again.
 * A journal opened with a different instance refuses the same file. The file also cannot be opened
 * twice at once. NativeEnvelope.parse returns the message only when the envelope's community,
 * instance and connection all match the caller's.
 */
package xyz.melvator.wavemotes.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** At-most-once dispatch of relayed messages, and the envelope a ready client accepts. */
class NativeDispatchJournalTest {
    /**
     * A random player is used on each run.
     */
    private static final UUID PLAYER = UUID.randomUUID();
    private static final String CONTEXT = "0123456789abcdef0123456789abcdef";
    /**
     * This is the base message. The later variant changes one number from 1 to 2 and adds a
     * reaction.
     */
    private static final NativeMessage MESSAGE = new NativeMessage("demo", "m_0123456789abcdef0123456789abcdef", "general",
            "minecraft:x", "Alex", "srv-b", "hi", "", 1, 0, 1, false, Map.of(), NativeProvenance.unattributed());

    @TempDir
    Path dir;

    private NativeDispatchJournal open(String instance) throws IOException {
        // Every journal uses the same file in the test's directory. Only the instance differs.
        return new NativeDispatchJournal(dir.resolve("native-dispatch.log"), "https://hub.example", "demo", instance);
    }

    @Test
    void aDeliveryIsReservedOnceEvenAfterARestart() throws Exception {
        try (NativeDispatchJournal journal = open("srv-a")) {
            assertTrue(journal.reserve(PLAYER, CONTEXT, MESSAGE));
            // The same message state for the same player and context is granted only once.
            assertFalse(journal.reserve(PLAYER, CONTEXT, MESSAGE));
            // Another state of the same message (a reaction, an edit) is a new delivery.
            assertTrue(journal.reserve(PLAYER, CONTEXT, new NativeMessage("demo", MESSAGE.id(), "general", "minecraft:x",
                    "Alex", "srv-b", "hi", "", 1, 0, 2, false, Map.of("\u2665", 1), NativeProvenance.unattributed())));
            // Opening the same log while this journal holds it throws IOException.
            assertThrows(IOException.class, this::openSrvA);
        }
        // A reservation cut off mid-write never returned, so it is dropped.
        Files.writeString(dir.resolve("native-dispatch.log"), "123 torn", StandardOpenOption.APPEND);
        try (NativeDispatchJournal journal = open("srv-a")) {
            assertFalse(journal.reserve(PLAYER, CONTEXT, MESSAGE));
        }
        // A log opened for srv-a refuses to open for another instance.
        assertThrows(IOException.class, () -> open("srv-other"));
    }

    /**
     * The helper closes the journal if opening succeeds, so assertThrows never leaves a second
     * handle open.
     */
    private void openSrvA() throws IOException {
        open("srv-a").close();
    }

    @Test
    void theEnvelopeMustBeForThisConnection() {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("protocol", 2);
        envelope.addProperty("instance", "srv-a");
        envelope.addProperty("connection", CONTEXT);
        envelope.addProperty("kind", "created");
        envelope.add("message", MESSAGE.toJson());
        // The envelope matches on community, instance and connection, so the message comes back
        // equal.
        assertEquals(MESSAGE, NativeEnvelope.parse(envelope, "demo", "srv-a", CONTEXT).message());
        // A different connection id or a different community is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> NativeEnvelope.parse(envelope, "demo", "srv-a", "fedcba9876543210fedcba9876543210"));
        assertThrows(IllegalArgumentException.class, () -> NativeEnvelope.parse(envelope, "other", "srv-a", CONTEXT));
    }
}
