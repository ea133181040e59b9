/*
 * Runs one relay pass: it reads the player roster, claims pending deliveries for it, and for each
 * delivery reserves a journal entry per still-eligible player before dispatching to those players
 * and sending a receipt. Game and Transport keep the server and the hub behind interfaces, so tick
 * only orders the calls and checks their results.
 */
package xyz.melvator.wavemotes.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Validates, reserves, and dispatches one server-owned native delivery. */
public final class NativeRelay {
    public interface Game {
        Map<UUID, String> roster() throws Exception;

        void dispatch(NativeTransport.Delivery delivery, List<UUID> allowed) throws Exception;
    }

    public interface Transport {
        List<NativeTransport.Delivery> claim(Map<UUID, String> roster) throws Exception;

        List<UUID> validate(NativeTransport.Delivery activeDelivery, Map<UUID, String> roster) throws Exception;

        void receipt(NativeTransport.Delivery activeDelivery) throws Exception;
    }

    /** Signals that the dispatch journal failed and the relay has to stop. */
    public static final class JournalFailure extends IOException {
        JournalFailure(IOException cause) {
            super("native dispatch journal requires reconciliation", cause);
        }
    }

    private final Transport transport;
    private final Game game;
    private final NativeDispatchJournal journal;

    public NativeRelay(Transport transport, Game game, NativeDispatchJournal journal) {
        this.transport = transport;
        this.game = game;
        this.journal = journal;
    }

    public void tick() throws Exception {
        Map<UUID, String> roster = Map.copyOf(game.roster());
        if (roster.size() > 100) {
            throw new IOException("native relay roster exceeds supported limit");
        }
        // With no players online nothing is claimed from the hub.
        if (roster.isEmpty()) {
            return;
        }
        for (NativeTransport.Delivery delivery : transport.claim(roster)) {
            // The roster is read again per delivery, since players may have left or changed
            // connection after the claim.
            Map<UUID, String> current = Map.copyOf(game.roster());
            List<UUID> allowed = transport.validate(delivery, current);
            List<UUID> reserved = new ArrayList<>();
            for (UUID player : allowed) {
                String context = delivery.contexts().get(player);
                // A player the hub allows but the delivery did not list, or listed without a
                // context, aborts the whole pass with no dispatch or receipt for this or any later
                // delivery.
                if (!delivery.players().contains(player) || context == null) {
                    throw new IOException("native relay requires frozen connection contexts");
                }
                // Expiry is in whole seconds: with expires 1000 and a clock of 999_500 ms the test
                // is 1000 > 999 and passes, while at 1_000_000 ms it is 1000 > 1000 and the player
                // is skipped.
                if (delivery.expires() > System.currentTimeMillis() / 1000L && context.equals(current.get(player))) {
                    try {
                        if (journal.reserve(player, context, delivery.payload())) {
                            reserved.add(player);
                        }
                    } catch (IOException error) {
                        // Wrapping lets the caller tell journal errors apart from ordinary hub
                        // errors.
                        throw new JournalFailure(error);
                    }
                }
            }
            game.dispatch(delivery, List.copyOf(reserved));
            // Acknowledge the delivery to the hub once it has been dispatched.
            transport.receipt(delivery);
        }
    }
}
