/*
 * Sets up the mod's client side when the loader calls onInitializeClient. It loads config and
 * emote data, starts the subsystems, and hooks them to Fabric events: server join, the end of each
 * client tick, HUD rendering and client stopping. It registers two key bindings that are polled
 * every tick to open the config and screenshot screens. It registers client commands under "wc",
 * "wcsend" and "wavechat", whose handlers mostly hand off to the music, chat, hub, media and DM
 * classes. Screen changes are queued through the client's execute method instead of being made
 * inside a command handler. The stats fetch runs off-thread and hands its text back the same way.
 */
package xyz.melvator.wavemotes.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_408;
import net.minecraft.class_640;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.chat.ChatSync;
import xyz.melvator.wavemotes.client.chat.MinecraftChatRenderer;
import xyz.melvator.wavemotes.client.dm.DirectMessages;
import xyz.melvator.wavemotes.client.dm.DirectMessagesScreen;
import xyz.melvator.wavemotes.client.dm.WhisperCommands;
import xyz.melvator.wavemotes.client.hub.HubListener;
import xyz.melvator.wavemotes.client.hub.Hubs;
import xyz.melvator.wavemotes.client.hub.ServerVouch;
import xyz.melvator.wavemotes.client.media.ChatImageControls;
import xyz.melvator.wavemotes.client.media.MediaStore;
import xyz.melvator.wavemotes.client.mixin.ChatComponentAccessor;
import xyz.melvator.wavemotes.client.music.JamDirectory;
import xyz.melvator.wavemotes.client.music.JamInvite;
import xyz.melvator.wavemotes.client.music.JamPresence;
import xyz.melvator.wavemotes.client.music.MenuMusicButton;
import xyz.melvator.wavemotes.client.music.MusicFiles;
import xyz.melvator.wavemotes.client.music.MusicHud;
import xyz.melvator.wavemotes.client.music.MusicPlayer;
import xyz.melvator.wavemotes.client.music.MusicPrefetch;
import xyz.melvator.wavemotes.client.music.MusicQueue;
import xyz.melvator.wavemotes.client.music.MusicScreen;
import xyz.melvator.wavemotes.client.music.MusicService;
import xyz.melvator.wavemotes.client.music.OggDuration;
import xyz.melvator.wavemotes.client.music.Track;
import xyz.melvator.wavemotes.client.reply.NotificationSound;
import xyz.melvator.wavemotes.client.update.PatchNotes;
import xyz.melvator.wavemotes.client.update.VersionCheck;
import xyz.melvator.wavemotes.client.upload.DropTarget;
import xyz.melvator.wavemotes.client.upload.ImageSources;
import xyz.melvator.wavemotes.client.upload.ScreenshotPicker;
import xyz.melvator.wavemotes.client.upload.ScreenshotShelf;

/**
 * Client-only entry point, as the Environment annotation marks it. Every field and helper is
 * static, so the registered lambdas reach them without an instance.
 */
@Environment(EnvType.CLIENT)
public class WaveMotesClient implements ClientModInitializer {

    /**
     * Assigned once in onInitializeClient and read by the tick callback. Because the callback only
     * fires after initialisation returns, it never sees the field unset.
     */
    private static class_304 openConfigKey;
    private static class_304 openShotsKey;

    /**
     * Order matters here: config and catalog load first, then the subsystems start, and only then
     * are the callbacks registered. Every callback runs later, so anything they read has already
     * been initialised.
     */
    @Override
    public void onInitializeClient() {
        WaveMotesConfig.load();
        EmoteCatalog.load();
        EmoteSync.init();
        DiscordMentions.init();
        DirectMessages.init();
        ScreenshotShelf.init();
        MenuMusicButton.register();
        VersionCheck.registerButton();
        HubListener.register();
        ServerVouch.register();
        // The restore at startup pairs with the persist call on the next line, which runs from
        // CLIENT_STOPPING. Queue state read when the client starts is written back when it shuts
        // down.
        MusicQueue.restore();
        ClientLifecycleEvents.CLIENT_STOPPING.register(c -> MusicQueue.persist());
        // The synced emote pack joins the client's packs before their first scan (the game runs
        // this between making its pack manager and scanning it), so the cached pack loads at start.
        DynamicPackSource.register(class_310.method_1551().method_1520());

        // Runs on every successful play connection. The scope, hint, hub, emote, version and
        // patch-note hooks fire in the listed order each time, and nothing here carries over from
        // one join to the next.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            WaveChatScope.onJoin();
            ScopeHint.onJoin();
            Hubs.onJoin();
            EmoteSync.onJoin();
            VersionCheck.onJoin();
            PatchNotes.onJoin();
        });

        // Both bindings use key code -1 of keyboard type field_1668 and share the category
        // "key.categories.wavechat". They are registered during initialisation, which is when
        // KeyBindingHelper expects registrations.
        openConfigKey = KeyBindingHelper.registerKeyBinding(
                new class_304("key.wavechat.config", class_3675.class_307.field_1668,
                        -1, "key.categories.wavechat"));
        openShotsKey = KeyBindingHelper.registerKeyBinding(
                new class_304("key.wavechat.shots", class_3675.class_307.field_1668,
                        -1, "key.categories.wavechat"));
        // Now playing overlay.
        HudRenderCallback.EVENT.register((graphics, delta) -> MusicHud.render(graphics));

        // Runs after every client tick. DropTarget.install is called each tick, so whatever it
        // sets up is checked again continually. The two while loops after MusicPrefetch drain
        // method_1436 so every press queued since the last tick is used up. Each press opens a
        // screen whose parent is the current field_1755, whereas "/wc" passes null as the parent.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ChatSync.tick(client);
            PatchNotes.tick(client);
            VersionCheck.tick(client);
            DropTarget.install();
            DirectMessages.tick(client);
            MusicPlayer.tick();
            JamPresence.tick();
            MusicPrefetch.tick();
            while (openConfigKey.method_1436()) client.method_1507(new ConfigScreen(client.field_1755));
            while (openShotsKey.method_1436()) client.method_1507(new ScreenshotPicker(client.field_1755));
        });

        // Builds the whole client command tree on the dispatcher the callback supplies. Whisper
        // commands are added first, ahead of the "wc" tree.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            WhisperCommands.register(dispatcher);
            // A bare "/wc" opens the config screen. Each subcommand returns 1 on success and 0
            // when it reports a problem, which Brigadier treats as the command's result.
            dispatcher.register(ClientCommandManager.literal("wc")
                    .executes(ctx -> openConfig())
                    .then(ClientCommandManager.literal("chat")
                            .then(ClientCommandManager.literal("jump")
                                    .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                            .executes(ctx -> {
                                                // The id is a single word argument, so it cannot
                                                // contain spaces.
                                                MinecraftChatRenderer.jump(
                                                        StringArgumentType.getString(ctx, "id"));
                                                return 1;
                                            })))
                            // Switch back to vanilla chat rendering.
                            .then(ClientCommandManager.literal("vanilla")
                                    .executes(ctx -> {
                                        // Turns the custom renderer off and saves. It then asks
                                        // the chat component, through the mixin accessor, to
                                        // rebuild its trimmed lines, so that vanilla rendering
                                        // shows the messages again at once.
                                        WaveMotesConfig.get().ownChatEnabled = false;
                                        WaveMotesConfig.get().save();
                                        // rebuild the vanilla trimmed lines
                                        ((ChatComponentAccessor) class_310.method_1551()
                                                .field_1705.method_1743()).wavemotes$refreshTrimmedMessages();
                                        return 1;
                                    }))
                            .then(ClientCommandManager.literal("wavechat")
                                    .executes(ctx -> {
                                        // Turns the custom renderer back on, saves, and
                                        // invalidates MinecraftChatRenderer so it rebuilds from
                                        // the current chat.
                                        WaveMotesConfig.get().ownChatEnabled = true;
                                        WaveMotesConfig.get().save();
                                        MinecraftChatRenderer.invalidate();
                                        return 1;
                                    })))
                    // Re-show the latest patch notes on demand.
                    .then(ClientCommandManager.literal("notes")
                            .executes(ctx -> { PatchNotes.show(); return 1; }))
                    // DM rooms. "/wc dm" opens the list; "/wc dm <player>"
                    // opens the room with that player.
                    .then(ClientCommandManager.literal("dm")
                            .executes(ctx -> openDms(null))
                            .then(ClientCommandManager.argument("jugador", StringArgumentType.word())
                                    .executes(ctx -> openDms(StringArgumentType.getString(ctx, "jugador")))))
                    // The music player: screen, playback and jam controls.
                    // The screen is opened on the next frame.
                    .then(ClientCommandManager.literal("music")
                            .executes(ctx -> {
                                // Opens MusicScreen with a null parent, queued through execute
                                // rather than set inside the command handler.
                                class_310.method_1551().execute(() ->
                                        class_310.method_1551().method_1507(new MusicScreen(null)));
                                return 1;
                            })
                            .then(ClientCommandManager.literal("play")
                                    .then(ClientCommandManager.argument("archivo", StringArgumentType.greedyString())
                                            .executes(ctx -> playLocal(ctx.getSource(),
                                                    StringArgumentType.getString(ctx, "archivo")))))
                            .then(ClientCommandManager.literal("stop")
                                    .executes(ctx -> {
                                        // Uses the user-initiated stop path of MusicPlayer, not a
                                        // plain stop.
                                        MusicPlayer.stopByUser();
                                        return 1;
                                    }))
                            .then(ClientCommandManager.literal("invite")
                                    .executes(ctx -> invite(ctx.getSource())))
                            .then(ClientCommandManager.literal("stats")
                                    .executes(ctx -> musicStats(ctx.getSource())))
                            // Copy the last error to the clipboard.
                            .then(ClientCommandManager.literal("oops")
                                    .executes(ctx -> {
                                        // An empty string means no error has been recorded. In
                                        // that case the command reports "none" and returns 0.
                                        String last = WaveOops.last();
                                        if (last.isEmpty()) {
                                            ctx.getSource().sendFeedback(
                                                    class_2561.method_43471("wavechat.oops.none"));
                                            return 0;
                                        }
                                        // Copies the text to the clipboard, echoes it into chat as
                                        // literal text, and then confirms the copy.
                                        class_310.method_1551().field_1774.method_1455(last);
                                        ctx.getSource().sendFeedback(class_2561.method_43470(last));
                                        ctx.getSource().sendFeedback(
                                                class_2561.method_43471("wavechat.oops.copied"));
                                        return 1;
                                    }))
                            .then(ClientCommandManager.literal("join")
                                    .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                            .then(ClientCommandManager.argument("epoca", LongArgumentType.longArg(0))
                                                    .executes(ctx -> joinJam(ctx.getSource(),
                                                            StringArgumentType.getString(ctx, "id"),
                                                            LongArgumentType.getLong(ctx, "epoca"))))))
                            .then(ClientCommandManager.literal("fwd")
                                    .executes(ctx -> { MusicPlayer.nudge(10); return 1; }))
                            .then(ClientCommandManager.literal("back")
                                    .executes(ctx -> { MusicPlayer.nudge(-10); return 1; }))
                            .then(ClientCommandManager.literal("seek")
                                    .then(ClientCommandManager.argument("segundos", IntegerArgumentType.integer(0))
                                            .executes(ctx -> {
                                                MusicPlayer.seekTo(IntegerArgumentType.getInteger(ctx, "segundos"));
                                                return 1;
                                            })))
                            .then(ClientCommandManager.literal("vol")
                                    .then(ClientCommandManager.argument("porcentaje", IntegerArgumentType.integer(0, 100))
                                            .executes(ctx -> {
                                                // porcentaje is limited to 0–100 and divided by
                                                // 100f. For example, 75 becomes 0.75f, and 1 becomes
                                                // 0.01f rather than 0 because the division is done
                                                // in float.
                                                MusicPlayer.setVolume(IntegerArgumentType.getInteger(ctx, "porcentaje") / 100f);
                                                return 1;
                                            }))))
                    // Sync emotes right now.
                    .then(ClientCommandManager.literal("sync")
                            .executes(ctx -> { EmoteSync.syncNow(); return 1; }))
                    // Turn ourselves on at the current server.
                    .then(ClientCommandManager.literal("here")
                            .executes(ctx -> {
                                // A null host means there is no current server, so the command
                                // reports that and returns 0 without touching the config.
                                String host = WaveChatScope.currentHost();
                                if (host == null) {
                                    ctx.getSource().sendFeedback(
                                            class_2561.method_43471("wavechat.servers.not_connected"));
                                    return 0;
                                }
                                var cfg = WaveMotesConfig.get();
                                // Adds the host to enabledServers and saves. It then calls
                                // Hubs.servicesChanged so the hub code reacts to the new server
                                // list.
                                cfg.enabledServers.add(host);
                                cfg.save();
                                Hubs.servicesChanged();
                                ctx.getSource().sendFeedback(
                                        class_2561.method_43469("wavechat.scope.enabled_here", host));
                                return 1;
                            }))
                    // Show the current hub, or remember a new one.
                    .then(ClientCommandManager.literal("hub")
                            .executes(ctx -> {
                                // With no current hub it prints "none". Otherwise it prints the
                                // base and the capabilities joined by ", ", so capabilities
                                // ["a","b"] print as "a, b".
                                var h = Hubs.current();
                                ctx.getSource().sendFeedback(h == null
                                        ? class_2561.method_43471("wavechat.hub.none")
                                        : class_2561.method_43469("wavechat.hub.here",
                                                h.base(), String.join(", ", h.capabilities())));
                                return 1;
                            })
                            .then(ClientCommandManager.argument("url", StringArgumentType.greedyString())
                                    .executes(ctx -> {
                                        // greedyString takes the rest of the line, spaces
                                        // included. The result of Hubs.remember picks both the
                                        // feedback key and the command's return value of 1 or 0.
                                        String url = StringArgumentType.getString(ctx, "url");
                                        boolean ok = Hubs.remember(url);
                                        ctx.getSource().sendFeedback(class_2561.method_43469(
                                                ok ? "wavechat.hub.saved" : "wavechat.hub.no_answer", url));
                                        return ok ? 1 : 0;
                                    })))
                    // Re-check for a newer WaveMotes right now.
                    .then(ClientCommandManager.literal("update")
                            .executes(ctx -> { VersionCheck.run(); return 1; }))
                    // Play the notification sound as a test; "/wc soundtest creeper"
                    // plays the creeper variant.
                    .then(ClientCommandManager.literal("soundtest")
                            .executes(ctx -> {
                                // The flag passed to playTest picks the variant: false plays the
                                // plain sound here, and the "creeper" branch passes true.
                                NotificationSound.playTest(false);
                                ctx.getSource().sendFeedback(
                                        class_2561.method_43471("wavechat.sound.test"));
                                return 1;
                            })
                            .then(ClientCommandManager.literal("creeper")
                                    .executes(ctx -> {
                                        NotificationSound.playTest(true);
                                        ctx.getSource().sendFeedback(
                                                class_2561.method_43471("wavechat.sound.test_creeper"));
                                        return 1;
                                    })))
                    // Clear the media cache on disk.
                    .then(ClientCommandManager.literal("media")
                            .then(ClientCommandManager.literal("clear")
                                    .executes(ctx -> {
                                        // clearDisk returns a count, which is shown in the
                                        // feedback message.
                                        int n = MediaStore.clearDisk();
                                        ctx.getSource().sendFeedback(
                                                class_2561.method_43469("wavechat.media.cleared", n));
                                        return 1;
                                    }))
                            // Reset every image's appearance and refresh the chat.
                            .then(ClientCommandManager.literal("reset")
                                    .executes(ctx -> {
                                        // Resets the appearance of every chat image and then calls
                                        // method_1817 on the chat component so the chat is
                                        // refreshed. The number of images reset is reported back.
                                        int n = ChatImageControls.resetAll();
                                        class_310.method_1551().field_1705.method_1743().method_1817();
                                        ctx.getSource().sendFeedback(
                                                class_2561.method_43469("wavechat.media.appearance_reset", n));
                                        return 1;
                                    }))
                            // Post an image tag of the given size into the chat.
                            .then(ClientCommandManager.literal("test")
                                    .then(ClientCommandManager.argument("id", StringArgumentType.string())
                                            .then(ClientCommandManager.argument("width", IntegerArgumentType.integer(1, 20000))
                                                    .then(ClientCommandManager.argument("height", IntegerArgumentType.integer(1, 20000))
                                                            .executes(ctx -> testImage(
                                                                    StringArgumentType.getString(ctx, "id"),
                                                                    IntegerArgumentType.getInteger(ctx, "width"),
                                                                    IntegerArgumentType.getInteger(ctx, "height"))))))))
        );
            // /wcsend <path>: upload a local image file to Discord.
            dispatcher.register(ClientCommandManager.literal("wcsend")
                    .then(ClientCommandManager.argument("path", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Path.of runs on the command thread before the asynchronous send
                                // begins. The command returns 1 straight away without waiting for
                                // the upload.
                                ImageSources.sendFileToDiscordAsync(
                                        Path.of(StringArgumentType.getString(ctx, "path")));
                                return 1;
                            })));
            // Alias that opens the config screen.
            dispatcher.register(ClientCommandManager.literal("wavechat")
                    .executes(ctx -> openConfig()));
        });

        WaveMotes.LOGGER.info("[WaveChat] client initialised");
    }

    /** Adds an image tag of the given size to the chat. */
    private static int testImage(String id, int width, int height) {
        // Builds a literal tag and adds it to chat through method_1812 on the client thread. For
        // example, id "cat" with 64 and 32 gives "[img:cat:64x32]". The id comes from
        // StringArgumentType.string(), so a quoted id may contain spaces. Width and height were
        // already limited to 1–20000 by their arguments.
        var mc = class_310.method_1551();
        mc.execute(() -> mc.field_1705.method_1743().method_1812(
                class_2561.method_43470("[img:" + id + ":" + width + "x" + height + "]")));
        return 1;
    }

    /** Drops the current track's jam invite into the chat input for
     * the player to review and send. */
    private static int invite(FabricClientCommandSource src) {
        var track = MusicPlayer.track();
        // Both a track and active playback are required. A track that exists but is not playing
        // still gets the "nothing" message.
        if (track == null || !MusicPlayer.isPlaying()) {
            src.sendFeedback(class_2561.method_43471("wavechat.music.nothing"));
            return 0;
        }
        if (track.local()) {
            // Local files cannot be shared in a jam.
            src.sendFeedback(class_2561.method_43471("wavechat.music.local_only"));
            return 0;
        }
        // The composed invite is passed to class_408 as its initial text. That screen opens on the
        // next frame, and the line is only sent if the player sends it.
        String line = JamInvite.compose(track);
        var mc = class_310.method_1551();
        // Opened on the next frame.
        mc.execute(() -> mc.method_1507(new class_408(line)));
        return 1;
    }

    /** Fetches the music stats from the jam directory and prints them. */
    private static int musicStats(FabricClientCommandSource src) {
        // The loading message is sent right away and the command returns 1 before the fetch
        // finishes. The fetch then runs on the common pool through runAsync.
        src.sendFeedback(class_2561.method_43471("wavechat.music.stats_loading"));
        CompletableFuture.runAsync(() -> {
            try {
                String me = class_310.method_1551().method_1548().method_1676();
                // Takes the player name from method_1548().method_1676() and parses the
                // directory's reply as a JSON object. A malformed reply or a missing "minutes",
                // "songs" or "people" field throws, and the catch below handles it.
                JsonObject s = JsonParser.parseString(JamDirectory.stats(me))
                        .getAsJsonObject();
                StringBuilder out = new StringBuilder();
                // Minutes are divided by 60 and rounded. For example, 150 minutes gives 2.5, which
                // Math.round turns into 3 hours.
                out.append("\u00a7b\u266a \u00a7f").append(Math.round(s.get("minutes").getAsDouble() / 60)).append(" h de m\u00fasica, ")
                        .append(s.get("songs").getAsInt()).append(" canciones, ")
                        .append(s.get("people").getAsInt()).append(" oyentes\n");
                // Each call adds one labelled line with up to three entries. A missing or empty
                // list adds nothing, so only the sections that are present appear.
                out.append(top(s, "artists", "artist", "minutes", "\u00a7dArtistas"));
                out.append(top(s, "tracks", "title", "minutes", "\u00a7aCanciones"));
                out.append(top(s, "listeners", "player", "minutes", "\u00a7eQuien m\u00e1s oye"));
                out.append(top(s, "adders", "player", "songs", "\u00a76Quien m\u00e1s trae"));
                // Only the first entry of "duos" is shown, with its minutes rounded to a whole
                // number.
                if (s.has("duos") && s.getAsJsonArray("duos").size() > 0) {
                    JsonObject d = s.getAsJsonArray("duos").get(0).getAsJsonObject();
                    out.append("\u00a75D\u00fao: \u00a7f").append(d.get("a").getAsString())
                            .append(" + ").append(d.get("b").getAsString())
                            .append(" (").append(Math.round(d.get("minutes").getAsDouble())).append(" min)");
                }
                String text = out.toString();
                // Feedback is posted back through execute so chat is touched on the client thread,
                // not the pool thread.
                class_310.method_1551().execute(() ->
                        src.sendFeedback(class_2561.method_43470(text)));
            } catch (Exception e) {
                // Any failure, whether network, parse or a missing field, is turned into a
                // WaveOops message tagged "CMD" and sent on the client thread.
                class_310.method_1551().execute(() ->
                        src.sendFeedback(WaveOops.about("CMD", e)));
            }
        });
        return 1;
    }

    /** One stats line, empty when the list is missing or empty. */
    private static String top(JsonObject s, String key, String name, String val, String label) {
        // Returns "" when the key is missing or the array is empty. A value that is not an array
        // makes getAsJsonArray throw, and the caller's catch handles it.
        if (!s.has(key) || s.getAsJsonArray(key).isEmpty()) return "";
        StringBuilder line = new StringBuilder(label).append(": \u00a7f");
        JsonArray arr = s.getAsJsonArray(key);
        // Caps the line at three entries. A five-entry list, for example, shows only indices 0 to
        // 2, in the order the server sent them.
        for (int i = 0; i < Math.min(3, arr.size()); i++) {
            JsonObject e = arr.get(i).getAsJsonObject();
            // The separator goes before the second and third entries only, so there is no leading
            // comma.
            if (i > 0) line.append("\u00a77, \u00a7f");
            // The value is rounded to a whole number, so 12.6 shows as 13.
            line.append(e.get(name).getAsString()).append(" \u00a77(")
                    .append(Math.round(e.get(val).getAsDouble())).append(")");
        }
        // The trailing newline lets the lines from successive top calls stack in one message.
        return line.append("\n").toString();
    }

    /** Joins a jam by its id at the given epoch. */
    private static int joinJam(FabricClientCommandSource src, String id, long epoch) {
        // Delegates fully to JamInvite.join and hands it src::sendFeedback to report progress. The
        // command always returns 1, whatever happens.
        JamInvite.join(id, epoch, src::sendFeedback);
        return 1;
    }

    /** Plays an audio file that lives on this machine. A cover is looked
     * for as the same name with an image extension. */
    private static int playLocal(FabricClientCommandSource src, String archivo) {
        // A null result means MusicFiles could not resolve the argument. The error echoes the
        // trimmed input and returns 0.
        Path file = MusicFiles.resolve(archivo);
        if (file == null) {
            src.sendFeedback(class_2561.method_43470("No encuentro " + archivo.trim()));
            return 0;
        }
        // Removes only the last extension. For example, "song.final.ogg" becomes "song.final", and
        // a name with no dot is left as it is.
        String name = file.getFileName().toString().replaceFirst("\\.[^.]+$", "");
        String art = null;
        // The first existing sibling wins, checked in the order png, jpg, jpeg, webp. If none
        // exists, art stays null.
        for (String ext : new String[]{".png", ".jpg", ".jpeg", ".webp"}) {
            Path c = file.resolveSibling(name + ext);
            if (Files.isRegularFile(c)) { art = c.toString(); break; }
        }
        // Read the duration from the file itself.
        double secs = OggDuration.of(file);
        // The track holds the full path, the stripped name, an empty third field, the cover or
        // null, and the duration.
        Track tr = new Track(file.toString(), name, "", art, secs);
        // The second callback is a no-op, so nothing extra happens through it. The feedback on the
        // next line is sent without waiting for playback to begin.
        MusicService.playTrack(tr, src::sendFeedback, n -> {});
        src.sendFeedback(class_2561.method_43470("♪ " + name
                + (secs > 0 ? String.format(" (%d:%02d)", (int) secs / 60, (int) secs % 60) : "")));
        return 1;
    }

    /**
     * Opens the config screen with a null parent, queued through execute for the same reason as
     * the other screen commands.
     */
    private static int openConfig() {
        class_310 mc = class_310.method_1551();
        mc.execute(() -> mc.method_1507(new ConfigScreen(null)));
        return 1;
    }

    /**
     * Everything runs inside execute, so the tab-list lookup happens on the client thread.
     */
    private static int openDms(String player) {
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            // With no player name, or when method_1562 returns null because there is no
            // connection, it opens the DM list instead of a room.
            if (player == null || mc.method_1562() == null) {
                mc.method_1507(new DirectMessagesScreen(null));
                return;
            }
            // Look the player up in the tab list.
            class_640 info = mc.method_1562().method_2874(player);
            // When the player is not in the tab list, it prints a chat message naming them instead
            // of opening a room.
            if (info == null) {
                mc.field_1705.method_1743().method_1812(
                        class_2561.method_43469("wavechat.dm.player_missing", player));
                return;
            }
            // Opens the room using the profile id as a string together with the name from
            // method_2966.
            mc.method_1507(new DirectMessagesScreen(null,
                    info.method_2966().getId().toString(), info.method_2966().getName()));
        });
        return 1;
    }
}
