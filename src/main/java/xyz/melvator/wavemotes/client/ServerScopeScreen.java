/*
 * Edits the list of hosts kept in cfg.enabledServers. Rows are rebuilt from
 * WaveChatScope.defaultServers(), which cannot be removed and are drawn grey, followed by the
 * normalized, de-duplicated saved entries. Adding or removing changes cfg.enabledServers, saves at
 * once, sets a feedback line and calls rebuild. The rows are painted by hand in method_25394, not
 * made from buttons, so clicks on their x boxes are hit-tested in method_25402 with the same
 * geometry.
 */
package xyz.melvator.wavemotes.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class ServerScopeScreen extends class_437 {

    /**
     * Row pitch; each row is drawn 18 pixels tall, leaving a 3-pixel gap.
     */
    private static final int ROW_H = 21;
    private static final int GREY = 0xFF909090;

    private final class_437 parent;
    private final WaveMotesConfig cfg = WaveMotesConfig.get();
    private final List<String> rows = new ArrayList<>();
    /**
     * Taken once when the screen is built; add and remove never change it.
     */
    private final Set<String> fixed = WaveChatScope.defaultServers();

    private class_342 newServer;
    private class_4185 addButton;
    private class_4185 addCurrentButton;

    private int listX;
    private int listY;
    private int listWidth;
    private int visibleRows;
    /**
     * Index of the first drawn row, kept within 0..max(0, rows.size() - visibleRows).
     */
    private int scroll;
    /**
     * Starts empty, so no feedback is drawn until the first add or remove.
     */
    private class_2561 feedback = class_2561.method_43473();

    public ServerScopeScreen(class_437 parent) {
        super(class_2561.method_43471("screen.wavechat.servers"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // List width is capped at 280 with 20-pixel margins.
        this.listWidth = Math.min(280, field_22789 - 40);
        this.listX = (field_22789 - listWidth) / 2;
        this.listY = 60;
        // Rows that fit between listY and the 84 pixels kept for the controls, at least 1; e.g.
        // height 240 gives (240 - 60 - 84) / 21 = 4.
        this.visibleRows = Math.max(1, (field_22790 - listY - 84) / ROW_H);

        // The field is 54 pixels narrower than the list so the 50-wide Add button fits after a
        // 4-pixel gap.
        this.newServer = new class_342(field_22793, listX, field_22790 - 74, listWidth - 54, 20,
                class_2561.method_43471("wavechat.servers.add_hint"));
        newServer.method_1880(120);
        newServer.method_47404(class_2561.method_43471("wavechat.servers.add_hint"));
        // Each edit re-checks whether Add should be enabled.
        newServer.method_1863(v -> refreshAddButton());
        method_37063(newServer);

        this.addButton = class_4185.method_46430(class_2561.method_43471("wavechat.servers.add"), b -> addTyped())
                .method_46434(listX + listWidth - 50, field_22790 - 74, 50, 20).method_46431();
        method_37063(addButton);

        this.addCurrentButton = class_4185.method_46430(
                class_2561.method_43471("wavechat.servers.add_current"), b -> addCurrent())
                .method_46434(listX, field_22790 - 50, listWidth, 20).method_46431();
        method_37063(addCurrentButton);

        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> method_25419())
                .method_46434(field_22789 / 2 - 60, field_22790 - 26, 120, 20).method_46431());

        // rebuild comes last because refreshAddButton uses addButton and addCurrentButton, which
        // must exist first.
        rebuild();
    }

    /**
     * Fixed hosts come first in their set order, then each saved entry after normalizing. An entry
     * equal to a fixed host or to an earlier entry is skipped, so two spellings that normalize
     * alike show once. Scroll is clamped because a removal can shorten the list.
     */
    private void rebuild() {
        rows.clear();
        rows.addAll(fixed);
        for (String server : cfg.enabledServers) {
            String host = WaveChatScope.normalize(server);
            if (!fixed.contains(host) && !rows.contains(host)) {
                rows.add(host);
            }
        }
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - visibleRows)));
        refreshAddButton();
    }

    private void refreshAddButton() {
        // rows holds normalized hosts, so the typed text is normalized before the duplicate test.
        // A missing field gives "", which fails isValidHost.
        String typed = newServer == null ? "" : WaveChatScope.normalize(newServer.method_1882());
        // Add is disabled for an invalid or already listed host. Add-current is disabled when not
        // connected, or when the host is invalid or already listed.
        addButton.field_22763 = isValidHost(typed) && !rows.contains(typed);
        String current = WaveChatScope.currentHost();
        addCurrentButton.field_22763 = isValidHost(current) && !rows.contains(current);
    }

    /**
     * Requires 3..120 characters of lowercase letters, digits, dots and hyphens, starting and
     * ending with a letter or digit, with at least one dot and no "..". E.g. "play.example.net"
     * passes, while "localhost", "Play.example.net" and "a..b" fail.
     */
    static boolean isValidHost(String host) {
        return host != null && host.length() >= 3 && host.length() <= 120
                && host.matches("[a-z0-9]([a-z0-9.-]*[a-z0-9])?")
                && host.indexOf('.') > 0
                && !host.contains("..");
    }

    private void addTyped() {
        // The field is cleared even when add rejects the host.
        add(WaveChatScope.normalize(newServer.method_1882()));
        newServer.method_1852("");
    }

    private void addCurrent() {
        String host = WaveChatScope.currentHost();
        if (host != null) {
            add(host);
        }
    }

    private void add(String host) {
        // Checks validity and duplicates itself, whatever state the buttons are in.
        if (!isValidHost(host) || rows.contains(host)) {
            return;
        }
        // The host as given is stored; rebuild shows it normalized.
        cfg.enabledServers.add(host);
        cfg.save();
        feedback = class_2561.method_43469("wavechat.servers.added", host);
        rebuild();
    }

    private void remove(String host) {
        // Default hosts cannot be removed.
        if (fixed.contains(host)) {
            return;
        }
        // Rows are normalized, so every saved spelling of this host is removed.
        cfg.enabledServers.removeIf(server -> WaveChatScope.normalize(server).equals(host));
        cfg.save();
        feedback = class_2561.method_43469("wavechat.servers.removed", host);
        rebuild();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only button 0 is handled. Each visible removable row has a 16x16 box 18 pixels in from
        // the right edge, matching where method_25394 draws it; returns true once a host is
        // removed, and otherwise passes to super.
        if (button == 0) {
            for (int i = 0; i < visibleRows && i + scroll < rows.size(); i++) {
                String host = rows.get(i + scroll);
                int y = listY + i * ROW_H;
                int x = listX + listWidth - 18;
                if (!fixed.contains(host) && mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
                    remove(host);
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        int max = Math.max(0, rows.size() - visibleRows);
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(scrollY)));
        return true;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 16, 0xFFFFFF);

        String current = WaveChatScope.currentHost();
        // A null host is shown as not connected instead of a host name.
        class_2561 where = current == null
                ? class_2561.method_43471("wavechat.servers.not_connected")
                : class_2561.method_43469("wavechat.servers.current", current);
        graphics.method_27534(field_22793, where, field_22789 / 2, 32, 0xFFAAAAAA);

        for (int i = 0; i < visibleRows && i + scroll < rows.size(); i++) {
            String host = rows.get(i + scroll);
            boolean locked = fixed.contains(host);
            int y = listY + i * ROW_H;
            graphics.method_25294(listX, y, listX + listWidth, y + 18, 0x40000000);
            // Default hosts use GREY; the text width passed to method_27523 leaves room for the x
            // box.
            graphics.method_51433(field_22793, field_22793.method_27523(host, listWidth - 26),
                    listX + 5, y + 5, locked ? GREY : 0xFFE8E8E8, false);
            if (!locked) {
                int x = listX + listWidth - 18;
                boolean over = mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16;
                // The box turns red under the pointer.
                graphics.method_25294(x, y, x + 16, y + 16, over ? 0xFFB03030 : 0x40FFFFFF);
                graphics.method_25300(field_22793, "x", x + 8, y + 4, 0xFFFFFFFF);
            }
        }

        // Feedback sits above the text field and stays until the next add or remove replaces it.
        if (!feedback.getString().isEmpty()) {
            graphics.method_27534(field_22793, feedback, field_22789 / 2, field_22790 - 88, 0xFFAA00);
        }
    }

    @Override
    public void method_25419() {
        // Saves again on close, then switches back to the parent.
        cfg.save();
        field_22787.method_1507(parent);
    }

    /**
     * Lowercases before WaveChatScope.normalize.
     */
    static String normalizeForTest(String raw) {
        return WaveChatScope.normalize(raw.toLowerCase(Locale.ROOT));
    }
}
