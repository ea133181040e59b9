/*
 * Runs the music player screen. It shows a now-playing card with transport buttons and a volume
 * slider, a box that takes words or links, three tabs over one scrolling list, and a bottom button
 * row. Text from the box goes through searchNow, which picks a branch by the kind of text and runs
 * any lookup in a CompletableFuture. Results come back through class_310.method_1551().execute,
 * which sets the shared fields view, results, albums, openAlbum, albumTracks, scroll and status.
 * The draw methods and the mouse handlers read those same fields, so a clicked row index maps to
 * the entry drawn there. Queue edits go straight to MusicQueue, and playback goes to MusicPlayer
 * and MusicService.
 */
package xyz.melvator.wavemotes.client.music;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveChatScreen;
import xyz.melvator.wavemotes.client.WaveChatTabs;
import xyz.melvator.wavemotes.client.WaveMotesConfig;
import xyz.melvator.wavemotes.client.WaveOops;

/**
 * The player screen. Three lists, switched by tabs:
 *
 * <ul>
 *   <li><b>Songs</b> - songs to play;</li>
 *   <li><b>Albums</b> - releases to open;</li>
 *   <li><b>Queue</b> - what comes after the current song.</li>
 * </ul>
 *
 * <p>A search fills whichever of the first two is open: in the albums tab it looks
 * for releases, not for songs. Playing an album stocks the queue and switches to it,
 * so a listener can see what runs next - {@link MusicQueue}.
 */
@Environment(EnvType.CLIENT)
public class MusicScreen extends class_437 implements WaveChatScreen {

    /** The search engine picked in the menu. */
    private CatalogSearch.Engine engine() {
        // Parses the stored engine name from the config on each call, so a pick saved by the
        // options screen applies to the next search.
        return CatalogSearch.Engine.parse(WaveMotesConfig.get().musicSearchEngine);
    }

    /** What the list holds. */
    @Environment(EnvType.CLIENT)
    private enum View { SONGS, ALBUMS, QUEUE }

    /** The list is remembered across screen reopenings. */
    private static View lastView = View.SONGS;

    /**
     * Screen to return to: method_25419 reopens it, and the tab strip, search options and
     * placement screens are also handed this screen or it.
     */
    private final class_437 parent;

    /**
     * A new screen opens on the queue when songs are waiting and the remembered tab is songs; any
     * other remembered tab is kept. With 3 songs queued and lastView SONGS it opens on QUEUE, and
     * with lastView ALBUMS it stays on ALBUMS.
     */
    private View view = MusicQueue.size() > 0 && lastView == View.SONGS ? View.QUEUE : lastView;
    /** Where the shown results came from. */
    private class_2561 source = class_2561.method_43473();
    /**
     * Local files, read again each time method_25426 runs; the songs tab lists them whenever
     * results is empty.
     */
    private List<Path> library = List.of();
    /**
     * Index of the first entry shown. The wheel keeps it within 0..listSize() - visibleRows(), and
     * it is reset to 0 whenever the list content is replaced.
     */
    private int scroll;

    /**
     * Null until method_25426 first runs, which is why searchNow, switchTo and the key handler
     * test it before use.
     */
    private class_342 link;
    /**
     * One line of feedback drawn near the bottom. Empty text draws nothing, and the held-queue
     * line replaces it while MusicPlayer.queueHeld() is true.
     */
    private class_2561 status = class_2561.method_43473();

    /**
     * Songs found by the last search. While this list is non-empty it replaces the local library
     * in the songs tab, both for drawing and for clicks.
     */
    private List<Track> results = List.of();
    /**
     * Releases found by the last album search, listed in the albums tab while no album is open.
     */
    private List<YouTubeSearch.Album> albums = List.of();

    /**
     * The album that is open, if any. Its songs show in the list, below its own
     * buttons, so the listener keeps the box and the tabs.
     */
    private YouTubeSearch.Album openAlbum;
    /**
     * Songs of openAlbum. The list is empty while they load, and also when a finished load read
     * nothing; loadingAlbum tells the two apart.
     */
    private List<Track> albumTracks = List.of();
    /**
     * Set before an album lookup starts and cleared when its result is handed back. emptyLine
     * reads it to choose between the opening line and the needs-tool line.
     */
    private volatile boolean loadingAlbum;

    /**
     * True while a lookup runs. searchNow refuses to start another one and the engine button is
     * disabled. Some paths clear it in a finally block on the worker, others inside the
     * handed-back callback.
     */
    private volatile boolean searching;
    /**
     * Created only when LocalFetch.available() is false at build time. While it exists, listTop
     * moves the rows down 32 px to make room for it and the progress bar under it.
     */
    private class_4185 installButton;

    /** The search engine button, shown beside the box. */
    private class_4185 engineButton;

    /** Index of the queue entry being dragged, or -1. */
    private int dragFrom = -1;

    /**
     * Whether the held queue row has moved since the press. On release, a press that never moved
     * counts as a click that plays that row.
     */
    private boolean dragged;

    /** The song link or words, kept while the screen rebuilds. */
    private String typed = "";

    /**
     * Kept so its label can be refreshed with the current queue size while drawing.
     */
    private class_4185 queueButton;
    /**
     * Kept so its icon and tip can follow the paused state while drawing.
     */
    private MusicControlButton pauseButton;

    /**
     * Its enabled flag is recomputed while drawing, since the queue can change while the screen
     * stays open.
     */
    private class_4185 skipButton;
    /**
     * Enabled only while MusicPlayer.canGoBack(), checked while drawing.
     */
    private class_4185 backButton;

    /**
     * Fraction 0..1 of the tool download, or -1 when none runs. The bar is drawn only at 0 or
     * above. The install callback writes it, so it is volatile.
     */
    private volatile float installProgress = -1;

    /**
     * Row height in pixels. Hit tests divide by it: a press 50 px below listTop() lands on row 50
     * / 22 = 2 past scroll.
     */
    private static final int ROW = 22;
    /**
     * How many songs or albums each search asks for.
     */
    private static final int RESULTS = 5;

    /** Most songs read from one album. */
    private static final int ALBUM_MAX = 50;

    /**
     * Width of the centred panel. Every x here is field_22789 / 2 - PANEL / 2, so a width of 854
     * puts the panel at 257.
     */
    private static final int PANEL = 340;
    /**
     * Card height. ART derives from it as 62 - 14 = 48, which leaves a 7 px margin around the
     * cover.
     */
    private static final int CARD = 62;
    /**
     * Top of the card. The transport buttons go at CARD_TOP + CARD + 4 = 96.
     */
    private static final int CARD_TOP = 30;
    private static final int ART = CARD - 14;
    private static final int BAR_TOP = 122;
    /**
     * y of the tab row. The search box, engine button and play button sit 24 px above it, at 122.
     */
    private static final int VIEW_TOP = 146;
    /**
     * Base y of the list. listTop() adds 32 while the install button exists and 52 more while an
     * album is open.
     */
    private static final int LIST_TOP = 172;

    /** Size of the add button at the right end of a row, on every list. */
    private static final int PLUS = 16;

    /** Distances from the right edge of the three marks on a queue row. */
    private static final int QUEUE_UP = 52;

    /**
     * The marks sit 18 px apart, and each accepts 12 px to its left and 3 px to its right, so the
     * three hit areas do not overlap.
     */
    private static final int QUEUE_DOWN = 34;
    private static final int QUEUE_DROP = 16;

    /**
     * Only stores the parent; widgets and the library are built in method_25426.
     */
    public MusicScreen(class_437 parent) {
        super(class_2561.method_43471("wavechat.music.title"));
        this.parent = parent;
    }

    /**
     * Builds all widgets from the current fields: the transport row, volume slider, search box
     * with engine and play buttons, the optional install button, the tabs, the album buttons while
     * an album is open, and the bottom row. The current tab's button is disabled. The box is
     * refilled from typed, so text survives a rebuild.
     */
    @Override
    protected void method_25426() {
        // Adds the shared tab strip, with parent as the way back.
        WaveChatTabs.add(this, WaveChatTabs.Tab.MUSIC, parent, widget -> method_37063(widget));
        library = MusicFiles.library();

        int x = field_22789 / 2 - PANEL / 2;
        // The buttons sit below the now-playing card.
        int btnY = CARD_TOP + CARD + 4;

        // Transport buttons step 28 px from x: back, rewind, pause, skip, stop, forward. The
        // slider follows at x + 168 and is 172 wide, so it ends exactly at x + PANEL.
        backButton = method_37063(new MusicControlButton(x, btnY, MusicControlButton.Icon.PREVIOUS,
                "wavechat.music.back_tip", b -> MusicPlayer.back()));
        method_37063(new MusicControlButton(x + 28, btnY, MusicControlButton.Icon.REWIND,
                "wavechat.music.rewind_tip", b -> MusicPlayer.nudge(-MusicPlayer.NUDGE_SECONDS)));
        // Icon and tip start from the paused state at build time; method_25394 keeps them current
        // afterwards.
        pauseButton = method_37063(new MusicControlButton(x + 56, btnY,
                MusicPlayer.paused() ? MusicControlButton.Icon.PLAY : MusicControlButton.Icon.PAUSE,
                MusicPlayer.paused() ? "wavechat.music.resume_tip" : "wavechat.music.pause_tip",
                b -> MusicPlayer.togglePause()));
        // Skip is enabled only while the queue holds a song; drawing re-checks this.
        skipButton = method_37063(new MusicControlButton(x + 84, btnY, MusicControlButton.Icon.NEXT,
                "wavechat.music.skip_tip", b -> MusicPlayer.skip()));
        // If there is no next song the button means nothing; the queue says the same.
        this.skipButton.field_22763 = MusicQueue.size() > 0;
        // Goes through stopByUser rather than a plain stop.
        method_37063(new MusicControlButton(x + 112, btnY, MusicControlButton.Icon.STOP,
                "wavechat.music.stop_tip", b -> MusicPlayer.stopByUser()));
        method_37063(new MusicControlButton(x + 140, btnY, MusicControlButton.Icon.FORWARD,
                "wavechat.music.forward_tip", b -> MusicPlayer.nudge(MusicPlayer.NUDGE_SECONDS)));
        // Starts at MusicPlayer.volume() and labels it as a rounded percent, so 0.374 reads 37.
        method_37063(new net.minecraft.class_357(x + 168, btnY, 172, 20,
                class_2561.method_43469("wavechat.music.volume", Math.round(MusicPlayer.volume() * 100)),
                MusicPlayer.volume()) {
            @Override
            protected void method_25346() {
                // Rebuilds the label from field_22753 with the same rounding as the first label,
                // so moving the slider keeps the two in step.
                method_25355(class_2561.method_43469("wavechat.music.volume", Math.round(field_22753 * 100)));
            }

            @Override
            protected void method_25344() {
                // Pushes each new slider value to the player as a float.
                MusicPlayer.setVolume((float) field_22753);
            }
        });

        // One box takes anything: words, a song page, a playlist, or an album.
        link = new class_342(field_22793, x, VIEW_TOP - 24, PANEL - 82, 20, class_2561.method_43471("wavechat.music.link"));
        link.method_1880(400);
        link.method_47404(class_2561.method_43471("wavechat.music.link_hint"));
        // Puts back text typed before a rebuild; the listener on the next line updates typed on
        // every edit.
        link.method_1852(typed);
        link.method_1863(text -> typed = text);
        method_37063(link);

        // Same action as Enter in the box: both call searchNow. The button takes the last 52 px of
        // the row.
        method_37063(class_4185.method_46430(class_2561.method_43471("wavechat.music.play"), b -> searchNow())
                .method_46434(x + PANEL - 52, VIEW_TOP - 24, 52, 20).method_46431());

        // The engine for the words sits next to them; the choice is saved at once.
        engineButton = method_37063(class_4185.method_46430(class_2561.method_43470("..."), b -> {
            // Passes the current engine and whether the albums tab is open. The callback saves the
            // pick, then clears results, albums, the open album, scroll, status and source, so no
            // list from the old engine stays on screen.
            field_22787.method_1507(new MusicSearchOptionsScreen(this, engine(), view == View.ALBUMS, chosen -> {
                WaveMotesConfig cfg = WaveMotesConfig.get();
                cfg.musicSearchEngine = chosen.name();
                cfg.save();
                // A new engine is new results. Keep nothing around that it did not find.
                results = List.of();
                albums = List.of();
                openAlbum = null;
                albumTracks = List.of();
                scroll = 0;
                status = class_2561.method_43473();
                source = class_2561.method_43473();
            }));
        }).method_46434(x + PANEL - 78, VIEW_TOP - 24, 22, 20)
                .method_46436(net.minecraft.class_7919.method_47407(class_2561.method_43469("wavechat.music.engine.current",
                        MusicSearchOptionsScreen.label(engine()))))
                .method_46431());
        method_48265(link);

        YouTubeSearch.warmUp();

        // Offered only while the local fetch tool is missing.
        installButton = null;
        // The button's y adds 52 while an album is open, matching the shift listTop() applies to
        // the rows.
        if (!LocalFetch.available()) {
            installButton = method_37063(class_4185.method_46430(
                    class_2561.method_43469("wavechat.music.install", ToolInstaller.approximateSize()),
                    b -> installTool()).method_46434(x, LIST_TOP + (openAlbum == null ? 0 : 52), PANEL, 20).method_46431());
        }

        // The list being looked at.
        int tab = (PANEL - 8) / 3;
        // Three tabs share the width with 4 px gaps: tab = (340 - 8) / 3 = 110. Songs sits at x,
        // albums at x + 114, and the queue tab at x + 228 takes the remaining 112 px, which
        // absorbs the rounding.
        var songs = method_37063(class_4185.method_46430(class_2561.method_43471("wavechat.music.tab_songs"),
                        b -> switchTo(View.SONGS))
                .method_46434(x, VIEW_TOP, tab, 20)
                .method_46436(net.minecraft.class_7919.method_47407(class_2561.method_43471("wavechat.music.tab_songs_hint")))
                .method_46431());
        // The button for the open tab is disabled; switchTo also returns early for the current
        // view.
        songs.field_22763 = view != View.SONGS;

        var albumTab = method_37063(class_4185.method_46430(class_2561.method_43471("wavechat.music.tab_albums"),
                        b -> switchTo(View.ALBUMS))
                .method_46434(x + tab + 4, VIEW_TOP, tab, 20)
                .method_46436(net.minecraft.class_7919.method_47407(class_2561.method_43471("wavechat.music.tab_albums_hint")))
                .method_46431());
        albumTab.field_22763 = view != View.ALBUMS;

        // The label carries the queue size; method_25394 refreshes it.
        queueButton = method_37063(class_4185.method_46430(class_2561.method_43469("wavechat.music.tab_queue", MusicQueue.size()),
                        b -> switchTo(View.QUEUE))
                .method_46434(x + (tab + 4) * 2, VIEW_TOP, PANEL - (tab + 4) * 2, 20)
                .method_46436(net.minecraft.class_7919.method_47407(class_2561.method_43471("wavechat.music.tab_queue_hint")))
                .method_46431());
        queueButton.field_22763 = view != View.QUEUE;

        // With an album open, three buttons sit 28 px below LIST_TOP, split like the tabs: back,
        // play, and add to queue. listTop() starts the rows 52 px lower so they clear these
        // buttons.
        if (openAlbum != null) {
            int wide = (PANEL - 8) / 3;
            method_37063(class_4185.method_46430(class_2561.method_43471("wavechat.music.album_back"), b -> closeAlbum())
                    .method_46434(x, LIST_TOP + 28, wide, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43471("wavechat.music.album_play"), b -> playWholeAlbum(false))
                    .method_46434(x + wide + 4, LIST_TOP + 28, wide, 20)
                    .method_46436(net.minecraft.class_7919.method_47407(class_2561.method_43471("wavechat.music.album_play_hint")))
                    .method_46431());
            // Third: line the songs up behind what is playing.
            method_37063(class_4185.method_46430(class_2561.method_43471("wavechat.music.album_queue"), b -> playWholeAlbum(true))
                    .method_46434(x + (wide + 4) * 2, LIST_TOP + 28, PANEL - (wide + 4) * 2, 20)
                    .method_46436(net.minecraft.class_7919.method_47407(class_2561.method_43471("wavechat.music.album_queue_hint")))
                    .method_46431());
        }

        // Place, invite and done form one centred block. With placeW at its minimum of 80, rowW =
        // 80 + 100 + 100 + 8 = 288, so an 854-wide window starts it at 427 - 144 = 283.
        int bottom = field_22790 - 28;
        int placeW = Math.max(80, field_22793.method_27525(class_2561.method_43471("wavechat.music.place")) + 14);
        int inviteW = 100;
        int doneW = 100;
        int gap = 4;
        int rowW = placeW + inviteW + doneW + gap * 2;
        int rowX = field_22789 / 2 - rowW / 2;

        method_37063(class_4185.method_46430(class_2561.method_43471("wavechat.music.place"),
                        b -> field_22787.method_1507(new HudPlacementScreen(this)))
                .method_46434(rowX, bottom, placeW, 20)
                .method_46436(net.minecraft.class_7919.method_47407(class_2561.method_43471("wavechat.music.place_tip")))
                .method_46431());
        var invite = method_37063(class_4185.method_46430(class_2561.method_43471("wavechat.music.invite"), b -> invite())
                .method_46434(rowX + placeW + gap, bottom, inviteW, 20)
                .method_46436(net.minecraft.class_7919.method_47407(class_2561.method_43471("wavechat.music.invite_tip")))
                .method_46431());
        // Enabled from the playing state at build time only; invite() checks again when pressed.
        invite.field_22763 = MusicPlayer.isPlaying();
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> method_25419())
                .method_46434(rowX + placeW + inviteW + gap * 2, bottom, doneW, 20).method_46431());
    }

    /**
     * Draws the widgets, the now-playing card, the list, the download bar, the album header or
     * result source, and the status line. It also refreshes enabled flags and labels that depend
     * on the player and the queue, which can change while the screen stays open.
     */
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partial) {
        // No second search may start while one is running.
        if (engineButton != null) engineButton.field_22763 = !searching && !MusicService.busy();

        // Everything after this call is drawn after the widgets.
        super.method_25394(g, mouseX, mouseY, partial);

        int x = field_22789 / 2 - PANEL / 2;
        drawNowPlaying(g, x);
        drawList(g, x, mouseX, mouseY);

        // How far the tool download has got.
        if (installProgress >= 0) {
            // The bar goes 24 px below the install button, or 24 px below LIST_TOP when that
            // button does not exist.
            int barY = (installButton == null ? LIST_TOP : installButton.method_46427()) + 24;
            g.method_25294(x, barY, x + PANEL, barY + 6, 0xFF2A2A33);
            // Filled part: with installProgress 0.42 the green span is round(340 * 0.42) = 143 px
            // wide.
            g.method_25294(x, barY, x + Math.round(PANEL * installProgress), barY + 6, 0xFF55CC77);
        }

        // The release being looked at, as a header.
        if (openAlbum != null && view == View.ALBUMS) {
            // Header of the open album in the albums tab: a 28 px cover once its texture exists,
            // then title and artist beside it. With no texture the text starts at x.
            int cover = 28;
            int textX = x;
            String art = coverOf(openAlbum);
            if (art != null) {
                // The request and pump run on each draw; until get returns a texture, the header
                // is drawn without art.
                AlbumArt.requestSquare(art);
                AlbumArt.pump();
                var texture = AlbumArt.get(art);
                if (texture != null) {
                    AlbumArt.draw(g, texture, x, LIST_TOP - 4, cover, cover);
                    textX = x + cover + 4;
                }
            }
            g.method_51433(field_22793, field_22793.method_27523(openAlbum.title(), PANEL - 40), textX, LIST_TOP - 2, 0xFFFFDD88, false);
            g.method_51433(field_22793, field_22793.method_27523(openAlbum.artist(), PANEL - 40), textX, LIST_TOP + 10, 0xFF888899, false);
        }

        // Where this list came from.
        if (openAlbum == null && !source.getString().isEmpty()
                && view != View.QUEUE && (!results.isEmpty() || !albums.isEmpty())) {
            // The source label is right-aligned with a 2 px margin. It shows only with no album
            // open, outside the queue, and while there are results or albums to credit.
            String where = source.getString();
            g.method_51433(field_22793, where, x + PANEL - field_22793.method_1727(where) - 2, LIST_TOP - 4, 0xFF6E7A8A, false);
        }

        // Lit while it is possible, dark while it is not.
        if (backButton != null) backButton.field_22763 = MusicPlayer.canGoBack();

        if (skipButton != null) skipButton.field_22763 = MusicQueue.size() > 0;

        // Shows play while paused and pause otherwise. The button works while playing or paused.
        if (pauseButton != null) {
            pauseButton.setIcon(MusicPlayer.paused()
                            ? MusicControlButton.Icon.PLAY : MusicControlButton.Icon.PAUSE,
                    MusicPlayer.paused() ? "wavechat.music.resume_tip" : "wavechat.music.pause_tip");
            pauseButton.field_22763 = MusicPlayer.isPlaying() || MusicPlayer.paused();
        }

        // Re-labels the queue tab each draw, since adds and removes do not rebuild the screen.
        if (queueButton != null) {
            queueButton.method_25355(class_2561.method_43469("wavechat.music.tab_queue", MusicQueue.size()));
        }

        // The held-queue line takes the place of the status line. Both sit 42 px above the bottom,
        // over the button row at 28.
        if (MusicPlayer.queueHeld()) {
            g.method_51433(field_22793, field_22793.method_27523(class_2561.method_43471("wavechat.music.queue_held").getString(), PANEL),
                    x, field_22790 - 42, 0xFFAAAAAA, true);
        } else if (!status.getString().isEmpty()) {
            g.method_51433(field_22793, field_22793.method_27523(status.getString(), PANEL), x, field_22790 - 42, 0xFFFFAA55, true);
        }
    }

    /** Draws whichever list the tabs point at. */
    private void drawList(class_332 g, int x, int mouseX, int mouseY) {
        // Rows drawn are the smaller of visibleRows() and what remains after scroll. With 12
        // entries, scroll 10 and 5 visible rows, min(5, 2) = 2 rows are drawn.
        int shown = Math.min(visibleRows(), Math.max(0, listSize() - scroll));
        // An empty list shows one grey line chosen by emptyLine and draws no rows.
        if (listSize() == 0) {
            g.method_51439(field_22793, emptyLine(), x, listTop() + 6, 0xFF777777, false);
            return;
        }

        for (int i = 0; i < shown; i++) {
            int index = scroll + i;
            // Row i sits i * ROW below listTop(); the click handler inverts this with the same
            // constants.
            int y = listTop() + i * ROW;
            boolean hover = mouseX >= x && mouseX <= x + PANEL && mouseY >= y && mouseY < y + ROW;
            if (hover) g.method_25294(x, y, x + PANEL, y + ROW, 0x40FFFFFF);

            switch (view) {
                case SONGS -> {
                    // Search results take over the whole songs tab. With none, rows index library
                    // instead, matching listSize().
                    if (!results.isEmpty()) {
                        Track track = results.get(index);
                        // A length of 0 or less shows no time.
                        String time = track.seconds() > 0 ? clock(track.seconds()) : "";
                        // Numbers are 1-based from the list start, not from the scroll position.
                        // Text is cut at PANEL - 76 to leave room for the time and the plus.
                        g.method_25303(field_22793, field_22793.method_27523((index + 1) + ". " + track.title(), PANEL - 76),
                                x + 6, y + 2, hover ? 0xFFFFFFFF : 0xFFDDDDDD);
                        if (!track.artist().isEmpty()) {
                            g.method_25303(field_22793, field_22793.method_27523(track.artist(), PANEL - 76),
                                    x + 14, y + 11, 0xFF888899);
                        }
                        // Time is right-aligned 26 px from the edge, just left of the plus box.
                        g.method_25303(field_22793, time, x + PANEL - field_22793.method_1727(time) - 26,
                                y + 6, 0xFF888899);
                        drawPlus(g, x, y, mouseX, mouseY);
                    } else {
                        Path file = library.get(index);
                        // Drops the last extension only: song.mp3 gives song, and a.b.flac gives
                        // a.b.
                        String name = file.getFileName().toString().replaceFirst("\\.[^.]+$", "");
                        g.method_25303(field_22793, field_22793.method_27523(name, PANEL - 32), x + 6, y + 6,
                                hover ? 0xFFFFFFFF : 0xFFBBBBBB);
                        drawPlus(g, x, y, mouseX, mouseY);
                    }
                }
                case ALBUMS -> {
                    // The open album's songs use the same layout as search results, so the plus
                    // and the row act the same way.
                    if (openAlbum != null) {
                        // A song of the open album. The plus queues it without
                        // leaving the tracklist.
                        Track track = albumTracks.get(index);
                        String time = track.seconds() > 0 ? clock(track.seconds()) : "";
                        g.method_25303(field_22793, field_22793.method_27523((index + 1) + ". " + track.title(), PANEL - 76),
                                x + 6, y + 2, hover ? 0xFFFFFFFF : 0xFFDDDDDD);
                        if (!track.artist().isEmpty()) {
                            g.method_25303(field_22793, field_22793.method_27523(track.artist(), PANEL - 76),
                                    x + 14, y + 11, 0xFF888899);
                        }
                        g.method_25303(field_22793, time, x + PANEL - field_22793.method_1727(time) - 26,
                                y + 6, 0xFF888899);
                        drawPlus(g, x, y, mouseX, mouseY);
                    } else {
                        // Album rows show an 18 px cover when its texture is ready, and otherwise
                        // start the text at x + 6.
                        var album = albums.get(index);
                        int textX = x + 6;
                        String art = coverOf(album);
                        if (art != null) {
                            AlbumArt.requestSquare(art);
                            AlbumArt.pump();
                            var cover = AlbumArt.get(art);
                            if (cover != null) {
                                AlbumArt.draw(
                                        g, cover, x + 3, y + 2, ROW - 4, ROW - 4);
                                textX = x + ROW + 2;
                            }
                        }

                        // The song count shows only when the release reports more than 0.
                        String songs = album.songs() > 0
                                ? class_2561.method_43469("wavechat.music.album_songs", album.songs()).getString() : "";
                        g.method_25303(field_22793, field_22793.method_27523(album.title(), PANEL - 96), textX, y + 2,
                                hover ? 0xFFFFFFFF : 0xFFDDDDDD);
                        g.method_25303(field_22793, field_22793.method_27523(album.artist(), PANEL - 96), textX, y + 11, 0xFF888899);
                        g.method_25303(field_22793, songs, x + PANEL - field_22793.method_1727(songs) - 26, y + 6, 0xFF888899);
                        drawPlus(g, x, y, mouseX, mouseY);
                    }
                }
                // Queue rows read MusicQueue.upcoming() directly, so moves and removals show
                // without a rebuild.
                case QUEUE -> {
                    List<Track> queue = MusicQueue.upcoming();
                    // Rows past the end of upcoming() are skipped.
                    if (index >= queue.size()) break;
                    Track track = queue.get(index);
                    g.method_25303(field_22793, field_22793.method_27523((index + 1) + ". " + track.title(), PANEL - 76),
                            x + 6, y + 2, hover ? 0xFFFFFFFF : 0xFFDDDDDD);
                    if (!track.artist().isEmpty()) {
                        g.method_25303(field_22793, field_22793.method_27523(track.artist(), PANEL - 76),
                                x + 14, y + 11, 0xFF888899);
                    }

                    // Without hover the row shows a fetch mark. With hover, the three edit marks
                    // take the same right-hand area.
                    if (!hover) {
                        // A mark for a song already fetched, or being fetched.
                        if (MusicPrefetch.ready(track.id())) {
                            // Fetched songs get a check; the song being fetched, matched by title,
                            // gets an ellipsis.
                            g.method_25303(field_22793, "\u2713", x + PANEL - 16, y + 6, 0xFF77CC88);
                        } else if (MusicPrefetch.working().equals(track.title())) {
                            g.method_25303(field_22793, "\u2026", x + PANEL - 16, y + 6, 0xFF888899);
                        }
                        break;
                    }
                    // Move up, move down, remove.
                    drawQueueTool(g, x, y, QUEUE_UP, "\u25B2", index > 0 ? 0xFFAABBCC : 0xFF4A4A55, mouseX, mouseY);
                    // Up is dimmed on the first row and down on the last row.
                    drawQueueTool(g, x, y, QUEUE_DOWN, "\u25BC", index < queue.size() - 1 ? 0xFFAABBCC : 0xFF4A4A55, mouseX, mouseY);
                    drawQueueTool(g, x, y, QUEUE_DROP, "\u2715", 0xFFCC7777, mouseX, mouseY);
                }
            }
        }
    }

    /** One mark of the queue row. */
    private void drawQueueTool(class_332 g, int x, int y, int from, String glyph,
                               int colour, int mouseX, int mouseY) {
        // The mark's left edge sits `from` px in from the panel's right edge. Its highlight spans
        // 3 px left to 12 px right of it, about the area queueToolAt accepts.
        int bx = x + PANEL - from;
        boolean hit = mouseX >= bx - 3 && mouseX < bx + 12 && mouseY >= y && mouseY < y + ROW;
        if (hit) g.method_25294(bx - 3, y + 3, bx + 12, y + ROW - 3, 0x40FFFFFF);
        g.method_25303(field_22793, glyph, bx, y + 6, colour);
    }

    /** Which queue mark the pointer is on, by its distance from the right edge. */
    private int queueToolAt(double mouseX, int x) {
        // `from` is the pointer's distance from the panel's right edge. Each mark accepts its
        // constant minus 12 up to plus 3: drop 4..19, down 22..37, up 40..55. A pointer 20 px from
        // the edge falls in a gap and returns 0, which the click handler treats as a press to
        // drag.
        int from = x + PANEL - (int) mouseX;
        if (from <= QUEUE_DROP + 3 && from >= QUEUE_DROP - 12) return QUEUE_DROP;
        if (from <= QUEUE_DOWN + 3 && from >= QUEUE_DOWN - 12) return QUEUE_DOWN;
        if (from <= QUEUE_UP + 3 && from >= QUEUE_UP - 12) return QUEUE_UP;
        return 0;
    }

    /** The add button at the right end of a row; the rest of the row clicks through. */
    private void drawPlus(class_332 g, int x, int y, int mouseX, int mouseY) {
        // A 16 px square, 4 px in from the right edge and 3 px down; the hover colour tests this
        // square.
        int bx = x + PANEL - PLUS - 4;
        int by = y + 3;
        boolean hit = mouseX >= bx && mouseX < bx + PLUS && mouseY >= by && mouseY < by + PLUS;
        g.method_25294(bx, by, bx + PLUS, by + PLUS, hit ? 0xFF3E6E7A : 0x40FFFFFF);
        g.method_25300(field_22793, "+", bx + PLUS / 2, by + 4, hit ? 0xFFFFFFFF : 0xFFAABBCC);
    }

    private boolean onPlus(double mouseX, int x) {
        // Wider than the drawn box: anything in the last PLUS + 4 = 20 px of the row counts, at
        // any height.
        return mouseX >= x + PANEL - PLUS - 4;
    }

    /** What stands behind the art, whichever service answered. */
    private static String coverOf(YouTubeSearch.Album album) {
        // Art stored on the album comes first. Otherwise the kind of id decides which service
        // builds the cover address, with MusicBrainz taking any id the catalogue does not claim.
        if (album.art() != null && !album.art().isBlank()) return album.art();
        if (CatalogSearch.isAlbum(album.id()))
            return CatalogSearch.cover(album.id());
        return MusicBrainz.cover(album.id());
    }

    /**
     * Must choose the same source per view as drawList and method_25402, since both index that
     * source with rows below this size.
     */
    private int listSize() {
        return switch (view) {
            case SONGS -> results.isEmpty() ? library.size() : results.size();
            case ALBUMS -> openAlbum != null ? albumTracks.size() : albums.size();
            case QUEUE -> MusicQueue.size();
        };
    }

    /**
     * For the albums tab with an album open, an empty list means either still loading or nothing
     * read; loadingAlbum decides which line shows.
     */
    private class_2561 emptyLine() {
        return switch (view) {
            case SONGS -> class_2561.method_43471(library.isEmpty() ? "wavechat.music.empty" : "wavechat.music.on_this_pc");
            case ALBUMS -> class_2561.method_43471(openAlbum != null
                    ? (loadingAlbum ? "wavechat.music.album_opening_short" : "wavechat.music.album_needs_tool")
                    : "wavechat.music.albums_empty");
            case QUEUE -> class_2561.method_43471("wavechat.music.queue_empty");
        };
    }

    private void drawNowPlaying(class_332 g, int x) {
        g.method_25294(x, CARD_TOP, x + PANEL, CARD_TOP + CARD, 0x66000000);

        Track track = MusicPlayer.track();
        // With nothing playing or no track, the card shows one grey line and no bar or time.
        if (!MusicPlayer.isPlaying() || track == null) {
            g.method_27535(field_22793, class_2561.method_43471("wavechat.music.nothing"),
                    x + 8, CARD_TOP + 27, 0xFF888888);
            return;
        }

        int textX = x + 8;
        // Text moves right of the cover slot whenever the track has art, even before the texture
        // arrives. The seek hit test in method_25402 assumes the same offset.
        if (track.hasArt()) {
            AlbumArt.request(track.artUrl());
            AlbumArt.pump();
            var art = AlbumArt.get(track.artUrl());
            if (art != null) AlbumArt.draw(
                    g, art, x + 7, CARD_TOP + 7, ART, ART);
            textX = x + 7 + ART + 8;
        }

        // Width left for text and bar: 340 - 63 - 8 = 269 with art, and 340 - 8 - 8 = 324 without.
        int textW = PANEL - (textX - x) - 8;
        g.method_25303(field_22793, field_22793.method_27523(track.title(), textW), textX, CARD_TOP + 10, 0xFFFFFFFF);
        if (!track.artist().isEmpty()) {
            g.method_25303(field_22793, field_22793.method_27523(track.artist(), textW), textX, CARD_TOP + 22, 0xFF9999AA);
        }

        drawBar(g, textX, CARD_TOP + 40, textW);
        // Position and length as m:ss, such as 1:05 / 3:20.
        String where = clock(MusicPlayer.position()) + " / " + clock(MusicPlayer.length());
        g.method_25303(field_22793, where, textX, CARD_TOP + 47, 0xFF888888);
        // Where the song came from.
        String origin = class_2561.method_43471(fromYouTube(track)
                ? "wavechat.music.from_youtube" : "wavechat.music.from_disk").getString();
        // Right-aligned 8 px from the edge on the same line as the time; tracks whose id is not
        // shaped like a YouTube id are labelled as from disk.
        g.method_25303(field_22793, origin, x + PANEL - field_22793.method_1727(origin) - 8, CARD_TOP + 47, 0xFF6E7A8A);
    }

    /** A YouTube video id is eleven characters of this alphabet. */
    private static boolean fromYouTube(Track track) {
        // The check reads only the id's shape: any id of exactly eleven such characters counts.
        return track != null && track.id() != null && track.id().matches("[A-Za-z0-9_-]{11}");
    }

    private void drawBar(class_332 g, int x, int y, int width) {
        g.method_25294(x, y, x + width, y + 3, 0xFF3A3A44);
        // Progress 0.5 on a 269 px bar fills round(134.5) = 135 px.
        int done = Math.round(width * MusicPlayer.progress());
        g.method_25294(x, y, x + done, y + 3, 0xFFFFFFFF);
    }

    /**
     * Handles presses in order: first the seek bar, then the list, and anything else goes to the
     * default handler. A list press maps to a row from its y offset plus scroll, and its action
     * depends on the view and on whether it hit the plus area or a queue mark.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int x = field_22789 / 2 - PANEL / 2;

        // The bar seeks.
        Track playing = MusicPlayer.track();
        // Mirrors the layout in drawNowPlaying: the bar starts 55 px further right when the track
        // has art.
        int barX = x + 8 + (playing != null && playing.hasArt() ? ART + 7 : 0);
        int barW = PANEL - (barX - x) - 8;
        int barY = CARD_TOP + 40;
        // The seek needs a known length and a left press within 4 px above or 8 px below the 3 px
        // bar.
        if (button == 0 && MusicPlayer.length() > 0
                && mouseY >= barY - 4 && mouseY <= barY + 8
                && mouseX >= barX && mouseX <= barX + barW) {
            // (mouseX - barX) / barW is the fraction along the bar. With barW 324, a press 81 px
            // in on a 240 s song seeks to 81 / 324 * 240 = 60 s.
            MusicPlayer.seekTo((mouseX - barX) / barW * MusicPlayer.length());
            return true;
        }

        if (button == 0 && mouseY >= listTop() && mouseX >= x && mouseX <= x + PANEL) {
            int row = scroll + (int) ((mouseY - listTop()) / ROW);
            // Rows before the list, past its end, or below the visible rows go to the default
            // handler.
            if (row < 0 || row >= listSize() || row - scroll >= visibleRows()) {
                return super.method_25402(mouseX, mouseY, button);
            }
            switch (view) {
                case SONGS -> {
                    if (!results.isEmpty()) {
                        // The plus queues the song; the rest of the row plays it.
                        if (onPlus(mouseX, x)) queue(results.get(row));
                        else choose(results.get(row));
                    } else if (onPlus(mouseX, x)) {
                        // The plus on a local file queues it through the same path as a found
                        // song.
                        queueLocal(library.get(row));
                    } else {
                        play(library.get(row));
                    }
                }
                case QUEUE -> {
                    List<Track> queue = MusicQueue.upcoming();
                    if (row >= queue.size()) break;
                    // 0 means the press missed all three marks.
                    int tool = queueToolAt(mouseX, x);
                    if (tool == 0) {
                        // Anywhere else holds the row, for dragging.
                        dragFrom = row;
                        dragged = false;
                    } else if (tool == QUEUE_DROP) {
                        MusicQueue.remove(row);
                    } else if (tool == QUEUE_UP || tool == QUEUE_DOWN) {
                        int delta = tool == QUEUE_UP ? -1 : 1;
                        // move returns the row's new index, which the scroll adjustment below
                        // uses.
                        int at = MusicQueue.move(row, delta);
                        // Clamps scroll to the queue's range, then scrolls just enough to keep the
                        // moved row visible. With 3 visible rows and scroll 0, moving row 2 down
                        // to 3 sets scroll to 3 - 3 + 1 = 1.
                        scroll = Math.max(0, Math.min(scroll, Math.max(0, MusicQueue.size() - visibleRows())));
                        if (at < scroll) { scroll = at; }
                        else if (at >= scroll + visibleRows()) { scroll = at - visibleRows() + 1; }
                    }
                }
                case ALBUMS -> {
                    if (openAlbum != null) {
                        if (row >= albumTracks.size()) break;
                        if (onPlus(mouseX, x)) queue(albumTracks.get(row));
                        else choose(albumTracks.get(row));
                    } else {
                        // album indexes albums, which listSize() counts while no album is open.
                        var album = albums.get(row);
                        // The plus queues the album's tracks; the rest of the row opens it.
                        if (onPlus(mouseX, x)) {
                            // Status and the searching flag are set before the fetch starts, so
                            // searchNow and the engine button stay blocked until queueAlbum clears
                            // the flag.
                            status = class_2561.method_43471("wavechat.music.preparing");
                            searching = true;
                            queueAlbum(album);
                        } else {
                            openAlbum(album);
                        }
                    }
                }
            }
            // Any press on a valid row is consumed, even one that changed nothing.
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Enter only counts while the box has focus; other keys go to the default handler.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Enter in the box plays it - same as pressing the button next to it.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && link != null && link.method_25370()) {
            searchNow();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Moves the row held since the press as the pointer crosses rows, and scrolls by one row when
     * the pointer goes above or below the list.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        // Dragging is only a queue's affair; anywhere else the drag belongs to whoever asked.
        if (dragFrom >= 0 && view == View.QUEUE) {
            // Reaching the edge with the item scrolls, so it can go further than
            // one screen of the queue.
            if (mouseY < listTop() && scroll > 0) scroll--;
            else if (mouseY > listTop() + visibleRows() * ROW && scroll < Math.max(0, MusicQueue.size() - visibleRows())) scroll++;

            // Row under the pointer, counted with scroll, as in the press handler.
            int target = scroll + (int) ((mouseY - listTop()) / ROW);
            // Clamped to a real queue index, so a pointer far below the list holds the row at the
            // last place.
            target = Math.max(0, Math.min(MusicQueue.size() - 1, target));
            if (target != dragFrom) {
                // dragFrom follows the index move returns, so the held row keeps tracking the
                // pointer. With dragFrom 1 and target 3 the call is move(1, 2).
                dragFrom = MusicQueue.move(dragFrom, target - dragFrom);
                dragged = true;
            }
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (dragFrom >= 0) {
            // The drag state is cleared first, whatever follows.
            int row = dragFrom;
            boolean moved = dragged;
            dragFrom = -1;
            dragged = false;
            // A press that stayed put was a click on the title: start it now.
            if (!moved) {
                List<Track> queue = MusicQueue.upcoming();
                if (row < queue.size()) {
                    Track track = queue.get(row);
                    // A clicked song leaves the queue before it plays, so the queue does not play
                    // it again later.
                    MusicQueue.remove(row);
                    choose(track);
                }
            }
            // Every release that ends a held row is consumed, moved or not.
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Each wheel event moves one row, and a positive scrollY moves toward the top. With 12 entries
     * and 5 visible rows, scroll stays within 0..7.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        int most = Math.max(0, listSize() - visibleRows());
        scroll = Math.max(0, Math.min(most, scroll - (int) Math.signum(scrollY)));
        return true;
    }

    /** Opens one of the lists. */
    private void switchTo(View next) {
        // Pressing the open tab again changes nothing.
        if (view == next) return;
        view = next;
        lastView = next;
        // Any switch closes an open album, clears status and returns to the top of the list.
        openAlbum = null;
        albumTracks = List.of();
        scroll = 0;
        status = class_2561.method_43473();
        method_41843();

        // Words already waiting in the box are searched in the new list. The
        // queue is the one tab a search does not belong in.
        String typed = link == null ? "" : link.method_1882().trim();
        // Text of two or more characters is searched again in the new tab, the same minimum
        // searchNow enforces.
        if (next != View.QUEUE && typed.length() >= 2) searchNow();
    }

    /**
     * Sends what was typed, whatever it turned out to be: a link is played or
     * opened, words are searched in the open list.
     */
    private void searchNow() {
        // Does nothing while another lookup runs, here or in MusicService. The checks below go in
        // a fixed order: VK, Spotify, plain links, album links, the albums tab, then song search.
        if (link == null || MusicService.busy() || searching) return;
        String text = link.method_1882().trim();
        // Fewer than two characters after trimming only sets a status line.
        if (text.length() < 2) {
            status = class_2561.method_43471("wavechat.music.not_a_link");
            return;
        }

        // A VK link is opened only when it points at something to open.
        if (VkMusicLinks.is(text)) {
            // A VK link with no target stops with a hint and no lookup.
            if (VkMusicLinks.target(text) == null) {
                status = class_2561.method_43471("wavechat.music.vk_link_needed");
                return;
            }
            // The flag is set before openPasted so a second press cannot start a parallel read.
            searching = true;
            openPasted(text);
            return;
        }

        // Spotify is read for what it says it is and the rest follows from that.
        if (SpotifyLinks.is(text)) {
            // A Spotify album opens like any pasted release; other Spotify links go to
            // fromSpotify.
            searching = true;
            status = class_2561.method_43471("wavechat.music.reading_spotify");
            if (SpotifyLinks.isAlbum(text)) openPasted(text);
            else fromSpotify(text);
            return;
        }

        // Anything that is not a search is played as a link.
        if (!YouTubeSearch.isSearchable(text)) {
            // Links that are not searches skip the worker: MusicService plays them and reports
            // progress into status. On success the box is emptied. searching is not set on this
            // path.
            results = List.of();
            MusicService.playLink(text, msg -> status = msg, track -> {
                if (track != null) {
                    status = class_2561.method_43473();
                    link.method_1852("");
                    typed = "";
                }
            });
            return;
        }

        // Set for every remaining path; each path clears it when its lookup ends.
        searching = true;
        status = class_2561.method_43471("wavechat.music.preparing");

        // A pasted album is loaded and shown before anything plays.
        if (LocalFetch.isAlbum(text)) { openPasted(text); return; }

        // In the albums list the words look for releases; an open album closes first.
        if (view == View.ALBUMS) {
            // An open album closes first so the found releases show instead of its songs. The flag
            // and the status line are set once more after the rebuild.
            if (openAlbum != null) {
                openAlbum = null;
                albumTracks = List.of();
                method_41843();
                searching = true;
                status = class_2561.method_43471("wavechat.music.preparing");
            }
            searchAlbums(text);
            return;
        }

        // Song search runs on a worker through lookFor. The handed-back callback stores the
        // results, clears albums and scroll, and picks a pick or no-results line. searching is
        // cleared in the finally block whether or not the search failed.
        CompletableFuture.runAsync(() -> {
            try {
                List<Track> found = lookFor(text);
                class_310.method_1551().execute(() -> {
                    results = found;
                    albums = List.of();
                    scroll = 0;
                    status = found.isEmpty()
                            ? class_2561.method_43471("wavechat.music.no_results")
                            : class_2561.method_43471("wavechat.music.pick");
                });
            } catch (Exception e) {
                class_310.method_1551().execute(() -> status = WaveOops.about("MUSIC", e));
            } finally {
                searching = false;
            }
        });
    }

    /**
     * Reads a Spotify link. A single song is looked for and offered to pick;
     * a longer release is queued by its names.
     */
    private void fromSpotify(String url) {
        CompletableFuture.runAsync(() -> {
            try {
                SpotifyLinks.Release release = SpotifyLinks.read(url);
                // A release that could not be read, or has no songs, ends with a no-results line
                // and clears the flag.
                if (release == null || release.tracks().isEmpty()) {
                    class_310.method_1551().execute(() -> {
                        searching = false;
                        status = class_2561.method_43471("wavechat.music.no_results");
                    });
                    return;
                }
                // Set before the split, so both the single and the several path carry the Spotify
                // label.
                source = class_2561.method_43471("wavechat.music.from_spotify");

                // One song: show what the search found for it.
                if (release.single()) {
                    // Only the first track is searched, by the query SpotifyLinks builds from it,
                    // and the found songs are offered to pick.
                    String query = SpotifyLinks.query(release.tracks().get(0));
                    List<Track> found = lookFor(query);
                    class_310.method_1551().execute(() -> {
                        searching = false;
                        results = found;
                        albums = List.of();
                        scroll = 0;
                        source = class_2561.method_43471("wavechat.music.from_spotify");
                        status = found.isEmpty()
                                ? class_2561.method_43471("wavechat.music.no_results")
                                : class_2561.method_43471("wavechat.music.pick");
                    });
                    return;
                }

                // Several songs: queue them by name.
                queueFromNames(release);
            } catch (Exception e) {
                // Any failure from reading, searching or queueing clears the flag and shows the
                // error.
                class_310.method_1551().execute(() -> {
                    searching = false;
                    status = WaveOops.about("MUSIC", e);
                });
            }
        });
    }

    /**
     * A pasted release: opened in the albums list and loaded there, not played.
     */
    private void openPasted(String url) {
        // Switches to the albums tab at once and opens a placeholder album built from the url and
        // a generic title, so the header and the opening line show while the worker reads.
        view = View.ALBUMS;
        lastView = View.ALBUMS;
        YouTubeSearch.Album pasted = openAlbum = new YouTubeSearch.Album(url,
                class_2561.method_43471("wavechat.music.pasted_list").getString(), "", 0);
        albumTracks = List.of();
        loadingAlbum = true;
        scroll = 0;
        status = class_2561.method_43471("wavechat.music.album_opening_short");
        method_41843();

        CompletableFuture.runAsync(() -> {
            try {
                List<Track> tracks;
                String title;
                // Total the VK release announces. It stays 0 for other sources, so the partial
                // line appears only for VK.
                int announced = 0;
                if (SpotifyLinks.is(url)) {
                    SpotifyLinks.Release release = SpotifyLinks.read(url);
                    tracks = release == null ? List.of() : release.tracks();
                    title = release == null ? "" : release.title();
                } else if (VkMusicLinks.is(url)) {
                    VkMusicLinks.Release release = VkMusicLinks.read(url);
                    tracks = release.tracks();
                    title = release.title();
                    announced = release.total();
                } else {
                    // Anything else needs the local tool.
                    tracks = LocalFetch.available() ? LocalFetch.album(url, ALBUM_MAX) : List.of();
                    // With no local tool, the title stays blank and the placeholder header is
                    // kept.
                    title = LocalFetch.available() ? LocalFetch.albumTitle(url) : "";
                }
                final List<Track> found = tracks;
                final String albumTitle = title;
                final int total = announced;
                // Checked by reference: if the listener closed or replaced this album meanwhile,
                // only the flag is cleared and the songs are dropped.
                class_310.method_1551().execute(() -> {
                    // A list left meanwhile is not opened again.
                    if (openAlbum != pasted) { searching = false; return; }
                    loadingAlbum = false;
                    searching = false;
                    albumTracks = found;
                    // Now the heading can say where the list came from.
                    if (VkMusicLinks.is(url)) source = class_2561.method_43471("wavechat.music.from_vk");
                    // A read title replaces the placeholder, with the url and the number of songs
                    // found. For VK the source label also fills the artist line.
                    if (!albumTitle.isBlank()) {
                        openAlbum = new YouTubeSearch.Album(url, albumTitle,
                                VkMusicLinks.is(url) ? source.getString() : "", found.size());
                        method_41843();
                    }
                    // No songs gives the needs-tool line. Fewer songs than announced gives the
                    // partial line, such as 50 of 120. Otherwise the line is empty.
                    status = found.isEmpty()
                            ? class_2561.method_43471("wavechat.music.album_needs_tool")
                            : (total > found.size()
                            ? class_2561.method_43469("wavechat.music.vk_partial", found.size(), total)
                            : class_2561.method_43473());
                });
            } catch (Exception e) {
                class_310.method_1551().execute(() -> {
                    loadingAlbum = false;
                    searching = false;
                    // A VK release that is unavailable gets its own line instead of the general
                    // error text.
                    status = (e instanceof VkMusicLinks.UnavailableException)
                            ? class_2561.method_43471("wavechat.music.vk_unavailable")
                            : WaveOops.about("MUSIC", e);
                });
            }
        });
    }

    /** Opens a release and shows its songs. */
    private void openAlbum(YouTubeSearch.Album album) {
        // The album becomes the open one before loading, so the header and the opening line show
        // at once.
        openAlbum = album;
        albumTracks = List.of();
        loadingAlbum = true;
        scroll = 0;
        status = class_2561.method_43469("wavechat.music.album_opening", album.title());
        method_41843();

        CompletableFuture.runAsync(() -> {
            try {
                // Each source has its own kind of id; the tracks are asked of the one that made it.
                List<Track> tracks;
                if (YouTubeSearch.isMusicAlbum(album.id())) {
                    // Only the artist text before the first two-space, middle-dot, two-space
                    // separator is kept, and it becomes the artist of every song, with the fourth
                    // field null.
                    String by = album.artist().split("  \u00b7  ")[0];
                    List<Track> listed = YouTubeSearch.albumTracks(album.id(), ALBUM_MAX);
                    tracks = new ArrayList<>();
                    for (Track t : listed) tracks.add(new Track(t.id(), t.title(), by, null, t.seconds()));
                } else if (CatalogSearch.isAlbum(album.id())) {
                    // Catalogue and MusicBrainz ids are read from their own services, capped at
                    // ALBUM_MAX songs.
                    tracks = CatalogSearch.tracks(album.id(), ALBUM_MAX);
                } else if (MusicBrainz.isReleaseGroup(album.id())) {
                    tracks = MusicBrainz.tracks(album.id(), ALBUM_MAX);
                } else {
                    // Pasted list: ask the tool for the pasted address itself.
                    tracks = LocalFetch.available() ? LocalFetch.album(album.url(), ALBUM_MAX) : List.of();
                }
                // Dropped unless the same album object is still open.
                class_310.method_1551().execute(() -> {
                    // Songs of an album left meanwhile are dropped.
                    if (openAlbum != album) return;
                    loadingAlbum = false;
                    albumTracks = tracks;
                    status = tracks.isEmpty()
                            ? class_2561.method_43471("wavechat.music.album_needs_tool")
                            : class_2561.method_43473();
                });
            } catch (Exception e) {
                // Errors are shown only if the album is still open; they clear loadingAlbum but
                // not the searching flag.
                class_310.method_1551().execute(() -> {
                    if (openAlbum != album) return;
                    loadingAlbum = false;
                    status = WaveOops.about("MUSIC", e);
                });
            }
        });
    }

    /**
     * Clears the album, its songs, scroll and status, then calls method_41843.
     */
    private void closeAlbum() {
        openAlbum = null;
        albumTracks = List.of();
        scroll = 0;
        status = class_2561.method_43473();
        method_41843();
    }

    /**
     * Plays an open album, or lines it up behind what is playing.
     */
    private void playWholeAlbum(boolean queueOnly) {
        // Nothing happens until the album's songs have loaded.
        if (albumTracks.isEmpty()) return;
        List<Track> songs = albumTracks;

        // Queue only: every song is appended behind what is already queued, and the status shows
        // the count added and the new queue size.
        if (queueOnly) {
            MusicQueue.addAll(songs);
            status = class_2561.method_43469("wavechat.music.queued_album", songs.size(), MusicQueue.size());
        } else {
            // The first song starts now; the rest run behind it, in order.
            MusicQueue.clear();
            // Play: the queue is emptied, songs 2..n are queued in order, and song 1 goes to
            // choose. A 10-song album leaves 9 queued.
            for (int i = 1; i < songs.size(); i++) MusicQueue.add(songs.get(i));
            status = class_2561.method_43469("wavechat.music.album_added", songs.size());
            choose(songs.get(0));
        }
        // The album is closed before the view is set to the queue, so the queue tab opens with no
        // album header. Closing blanks the status, so the line just set is put back.
        class_2561 said = status;
        closeAlbum();
        status = said;
        view = View.QUEUE;
        lastView = View.QUEUE;
        // The view is changed directly rather than through switchTo, so the status line set above
        // stays.
        method_41843();
    }

    /**
     * A release read from its names rather than its links: the first is looked for
     * and played, the rest stand behind it in the queue.
     */
    private void queueFromNames(SpotifyLinks.Release release) throws Exception {
        // Runs on the worker from fromSpotify. Only the first name is searched; the rest go into
        // the queue as the release gave them.
        List<Track> tracks = release.tracks();
        // The first search result stands in for the first track. If nothing is found, the rest are
        // still queued and nothing new starts.
        List<Track> first = lookFor(SpotifyLinks.query(tracks.get(0)));

        class_310.method_1551().execute(() -> {
            searching = false;
            results = List.of();
            albums = List.of();
            // The queue is replaced only when nothing is playing.
            if (!MusicPlayer.isPlaying()) MusicQueue.clear();
            // With something playing, the other songs are appended after the existing queue.
            for (int i = 1; i < tracks.size(); i++) MusicQueue.add(tracks.get(i));
            status = class_2561.method_43469("wavechat.music.album_added", tracks.size());
            view = View.QUEUE;
            lastView = View.QUEUE;
            scroll = 0;
            link.method_1852("");
            typed = "";
            method_41843();
            // choose runs after the rebuild, so its status and clearing of the box act on the new
            // widgets.
            if (!first.isEmpty()) choose(first.get(0));
        });
    }

    /**
     * Looks for albums by name with the chosen engine. Auto asks YouTube Music,
     * then MusicBrainz, then plain YouTube.
     */
    private void searchAlbums(String query) {
        // Runs on the calling thread up to the worker; the engine is read once so the whole search
        // uses one choice.
        CatalogSearch.Engine chosen = engine();

        // An engine may have no album search at all.
        if (!chosen.albums) {
            // An engine without album search stops here, before any worker starts, and clears the
            // flag itself.
            searching = false;
            status = class_2561.method_43469("wavechat.music.engine.no_albums", MusicSearchOptionsScreen.label(chosen));
            return;
        }

        CompletableFuture.runAsync(() -> {
            try {
                List<YouTubeSearch.Album> found;
                class_2561 where;

                // A chosen engine answers alone, and its failure goes to the outer catch.
                if (chosen != CatalogSearch.Engine.AUTO) {
                    // One engine, and nothing ever answered for another in its place.
                    found = CatalogSearch.albums(chosen, query, RESULTS);
                    where = MusicSearchOptionsScreen.label(chosen);
                } else {
                    // A failed service is an expected fall-through; log at debug.
                    try {
                        found = YouTubeSearch.musicAlbums(query, RESULTS);
                        where = class_2561.method_43471("wavechat.music.from_ytmusic");
                    } catch (Exception e) {
                        // A failed YouTube Music call counts as an empty answer, so MusicBrainz is
                        // tried next.
                        found = List.of();
                        where = class_2561.method_43471("wavechat.music.from_ytmusic");
                        WaveMotes.LOGGER.debug("[WaveChat] YouTube Music albums did not answer ({}); trying MusicBrainz", e.toString());
                    }
                    if (found.isEmpty()) {
                        try {
                            found = MusicBrainz.albums(query, RESULTS);
                            where = class_2561.method_43471("wavechat.music.from_musicbrainz");
                        } catch (Exception e) {
                            // If MusicBrainz fails too, found stays empty and the label still
                            // names YouTube Music until the last step replaces it.
                            WaveMotes.LOGGER.debug("[WaveChat] MusicBrainz did not answer: {}", e.toString());
                        }
                    }
                    if (found.isEmpty()) {
                        // Last step: plain YouTube is not wrapped, so its failure reaches the
                        // outer catch and shows as an error.
                        found = YouTubeSearch.albums(query, RESULTS);
                        where = class_2561.method_43471("wavechat.music.from_youtube");
                    }
                }

                final List<YouTubeSearch.Album> foundAlbums = found;
                final class_2561 label = where;
                // Results, label and status are set together in the callback; results is cleared
                // so the songs tab falls back to the library.
                class_310.method_1551().execute(() -> {
                    source = label;
                    albums = foundAlbums;
                    results = List.of();
                    scroll = 0;
                    status = foundAlbums.isEmpty()
                            ? class_2561.method_43471("wavechat.music.no_results")
                            : class_2561.method_43471("wavechat.music.pick_album");
                });
            } catch (Exception e) {
                class_310.method_1551().execute(() -> status = WaveOops.about("MUSIC", e));
            } finally {
                // Cleared on the worker whether the search succeeded or failed.
                searching = false;
            }
        });
    }

    /**
     * Finds songs for words with the chosen engine. Auto asks YouTube Music, then
     * plain YouTube, then the local tool, and last the server's own search.
     */
    private List<Track> lookFor(String query) throws Exception {
        // Runs on the worker and sets source as a side effect; callers read source only after they
        // hand back their results.
        CatalogSearch.Engine chosen = engine();

        if (chosen != CatalogSearch.Engine.AUTO) {
            source = MusicSearchOptionsScreen.label(chosen);
            // A chosen engine answers alone, with no fallback, and its errors reach the caller.
            return CatalogSearch.songs(chosen, query, RESULTS);
        }

        // A failure here is only logged; an empty answer also moves on to plain YouTube.
        try {
            List<Track> found = YouTubeSearch.songs(query, RESULTS);
            if (!found.isEmpty()) {
                source = class_2561.method_43471("wavechat.music.from_ytmusic");
                return found;
            }
        } catch (Exception e) {
            WaveMotes.LOGGER.debug("[WaveChat] YouTube Music did not answer ({}); asking plain YouTube", e.toString());
        }

        // The quick answer before the heavy one: plain YouTube needs no second program.
        try {
            // Plain YouTube is tried before the local tool; an empty or failed answer moves on.
            List<Track> quick = YouTubeSearch.search(query, RESULTS);
            if (!quick.isEmpty()) {
                source = class_2561.method_43471("wavechat.music.from_youtube");
                return quick;
            }
        } catch (Exception e) {
            WaveMotes.LOGGER.debug("[WaveChat] the quick search did not work ({}); falling back to yt-dlp", e.toString());
        }

        // With the tool present, its results are returned even when empty, and the server is never
        // asked.
        if (LocalFetch.available()) {
            source = class_2561.method_43471("wavechat.music.from_youtube_ytdlp");
            return LocalFetch.searchMany(query, RESULTS);
        }
        // Only when nothing else answered and no tool exists is the server asked.
        source = class_2561.method_43471("wavechat.music.from_server");
        // Reached only with no tool installed; errors propagate to the caller.
        return MusicService.searchServer(query, RESULTS);
    }

    /** Composes a chat line naming what is playing, then lets the player edit it. */
    private void invite() {
        // Returns without a message when nothing plays, since the button state may be older than
        // the player state.
        Track track = MusicPlayer.track();
        if (track == null || !MusicPlayer.isPlaying()) return;
        String message = JamInvite.compose(track);
        // Opens class_408 with the composed message, so the player sees it before it goes
        // anywhere.
        field_22787.method_1507(new class_408(message));
    }

    private void installTool() {
        // A press while the installer runs is ignored. The button stays disabled until a failure
        // enables it again.
        if (ToolInstaller.running()) return;
        if (installButton != null) installButton.field_22763 = false;
        // Starting at 0 makes the bar appear at once, before the first progress report.
        installProgress = 0f;

        CompletableFuture.runAsync(() -> {
            try {
                ToolInstaller.install(msg -> {
                    status = msg;
                    String p = ToolInstaller.progress();
                    // Progress comes as text such as "42%".
                    if (p.endsWith("%")) {
                        try {
                            // Text such as 42% becomes 0.42. Text that does not parse leaves the
                            // previous value.
                            installProgress = Integer.parseInt(p.substring(0, p.length() - 1)) / 100f;
                        } catch (NumberFormatException ignored) { }
                    }
                });
                // On success the bar is hidden and method_41843 is called; method_25426 checks
                // LocalFetch.available() again when deciding whether to create the install button.
                class_310.method_1551().execute(() -> {
                    installProgress = -1;
                    status = class_2561.method_43471("wavechat.music.tool_ready");
                    method_41843();
                });
            } catch (Exception e) {
                class_310.method_1551().execute(() -> {
                    installProgress = -1;
                    status = WaveOops.about("MUSIC", e);
                    // The button comes back only after a failure.
                    if (installButton != null) installButton.field_22763 = true;
                });
            }
        });
    }

    /**
     * Reads up to ALBUM_MAX songs through the local tool. On hand-back it plays the first and
     * queues the rest, replacing the queue and opening the queue tab. An empty read changes no
     * lists and shows no results.
     */
    private void loadAlbum(String url) {
        CompletableFuture.runAsync(() -> {
            try {
                List<Track> tracks = LocalFetch.album(url, ALBUM_MAX);
                class_310.method_1551().execute(() -> {
                    searching = false;
                    if (tracks.isEmpty()) {
                        status = class_2561.method_43471("wavechat.music.no_results");
                        return;
                    }
                    // The first song plays; the rest stand behind it, in order.
                    results = List.of();
                    albums = List.of();
                    MusicQueue.clear();
                    for (int i = 1; i < tracks.size(); i++) MusicQueue.add(tracks.get(i));
                    status = class_2561.method_43469("wavechat.music.album_added", tracks.size());
                    link.method_1852("");
                    typed = "";
                    view = View.QUEUE;
                    lastView = View.QUEUE;
                    scroll = 0;
                    method_41843();
                    // Called last, after the rebuild, so its status and box changes act on the new
                    // widgets.
                    choose(tracks.get(0));
                });
            } catch (Exception e) {
                class_310.method_1551().execute(() -> {
                    searching = false;
                    status = WaveOops.about("MUSIC", e);
                });
            }
        });
    }

    /**
     * Each play in this screen goes through here. MusicService reports progress into status, and
     * on success the results and the box are cleared, so the songs tab falls back to the library.
     */
    private void choose(Track track) {
        MusicService.playTrack(track, msg -> status = msg, played -> {
            if (played != null) {
                status = class_2561.method_43473();
                results = List.of();
                link.method_1852("");
                typed = "";
            }
        });
    }

    /** Plus on a song: add it behind whatever is playing, and keep choosing. */
    private void queue(Track track) {
        // With nothing playing, the song starts instead of waiting in the queue.
        if (!MusicPlayer.isPlaying()) { choose(track); return; }
        MusicQueue.add(track);
        // The status names the song and the new queue size.
        status = class_2561.method_43469("wavechat.music.queued_one", track.title(), MusicQueue.size());
    }

    private void queueLocal(Path path) {
        // Builds a track from the file and queues it like a found song.
        queue(MusicFiles.trackOf(path));
    }

    /** Plus on a release: fetch its songs (off the client thread) and add behind what plays. */
    private void queueAlbum(YouTubeSearch.Album album) {
        CompletableFuture.runAsync(() -> {
            try {
                // A catalogue's or MusicBrainz's album is read from there, as opening it does; the
                // rest through the local tool, with the album's address. With no songs read, the
                // status says there were no results.
                List<Track> tracks = CatalogSearch.isAlbum(album.id()) ? CatalogSearch.tracks(album.id(), ALBUM_MAX)
                        : MusicBrainz.isReleaseGroup(album.id()) ? MusicBrainz.tracks(album.id(), ALBUM_MAX)
                        : LocalFetch.album(album.url(), ALBUM_MAX);
                // Nothing playing: the first song starts and the rest replace the queue. Otherwise
                // every song is appended. Either way the queue tab opens and shows the count
                // added.
                class_310.method_1551().execute(() -> {
                    searching = false;
                    if (tracks.isEmpty()) { status = class_2561.method_43471("wavechat.music.no_results"); return; }
                    if (!MusicPlayer.isPlaying()) {
                        // Nothing playing: start the album, line up the rest.
                        MusicQueue.clear();
                        for (int i = 1; i < tracks.size(); i++) MusicQueue.add(tracks.get(i));
                        choose(tracks.get(0));
                    } else {
                        MusicQueue.addAll(tracks);
                    }
                    status = class_2561.method_43469("wavechat.music.queued_album", tracks.size(), MusicQueue.size());
                    view = View.QUEUE;
                    lastView = View.QUEUE;
                    scroll = 0;
                    method_41843();
                });
            } catch (Exception e) {
                class_310.method_1551().execute(() -> {
                    searching = false;
                    status = WaveOops.about("MUSIC", e);
                });
            }
        });
    }

    private void play(Path path) {
        // Builds a track from the file and plays it through choose.
        choose(MusicFiles.trackOf(path));
    }

    /**
     * With the install button shown and an album open, the rows start at 172 + 32 + 52 = 256.
     */
    private int listTop() { int t = installButton == null ? LIST_TOP : LIST_TOP + 32; return openAlbum == null ? t : t + 52; }
    /**
     * At least one row. A 480-high window with the plain list gives (480 - 48 - 172) / 22 = 11
     * rows.
     */
    private int visibleRows() { return Math.max(1, (field_22790 - 48 - listTop()) / ROW); }

    private static String clock(double seconds) {
        // Rounds to whole seconds and shows m:ss. 125.4 gives 2:05, negatives give 0:00, and
        // minutes never roll into hours, so 3725 gives 62:05.
        int s = (int) Math.max(0, Math.round(seconds));
        return String.format("%d:%02d", s / 60, s % 60);
    }

    @Override
    public void method_25419() {
        // Reopens the parent screen rather than closing to nothing.
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() { return false; }
}
