package xyz.melvator.wavemotes.client.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_370;
import net.minecraft.class_4185;
import net.minecraft.class_433;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.NetDiagnostics;
import xyz.melvator.wavemotes.client.WaveChatScope;
import xyz.melvator.wavemotes.client.WaveHttp;
import xyz.melvator.wavemotes.client.WaveMotesConfig;
import xyz.melvator.wavemotes.client.hub.Hubs;

/**
 * Opt-in version check: the mod asks the update manifest what the newest build
 * is for the Minecraft version the player runs. If they trail it, a toast and a
 * chat line announce it on join, and the update can be downloaded into mods/.
 *
 * While in a world the check repeats every ten minutes; each new version is
 * announced once per manifest URL.
 */
@Environment(EnvType.CLIENT)
public final class VersionCheck {

    private VersionCheck() {}

    /** The toast's own slot, shown for ten seconds. */
    private static final class_370.class_9037 TOAST = new class_370.class_9037(10_000L);

    /** Version checks already launched, by URL: saves join/leave spam on a flapping server. */
    private static final Set<String> CHECKED = ConcurrentHashMap.newKeySet();

    /** Lets only one update download at a time, whatever button was pressed. */
    private static final AtomicBoolean DOWNLOADING = new AtomicBoolean();

    /** The newest the manifest promised at that URL (null until a check succeeds). */
    private static volatile Release latest;

    /** When the next periodic check is due, in epoch millis. */
    private static long nextCheck;

    /** The last version announced for each manifest URL. */
    private static final Map<String, String> ANNOUNCED = new ConcurrentHashMap<>();

    @Environment(EnvType.CLIENT)
    public record Release(String version, String url, String sha256, String minimum,
                          String summaryEn, String summaryEs) {}

    /** The running mod's version, straight from its own jar metadata. */
    public static String installed() {
        return FabricLoader.getInstance().getModContainer("wavechat")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("0.0.0");
    }

    private static String minecraftVersion() {
        return FabricLoader.getInstance().getModContainer("minecraft")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("");
    }

    /** Repeats the check once it is due, while connected to a world. */
    public static void tick(class_310 mc) {
        if (mc.field_1724 != null && mc.method_1562() != null && System.currentTimeMillis() >= nextCheck
                && WaveChatScope.active()) {
            CHECKED.remove(updateUrl());
            onJoin();
        }
    }

    public static void onJoin() {
        nextCheck = System.currentTimeMillis() + 600_000L;
        WaveMotesConfig cfg = WaveMotesConfig.get();
        if (!cfg.updateCheckEnabled) return;
        // WaveChat off in this scope: no update check either.
        if (!WaveChatScope.active()) return;
        String url = updateUrl();
        if (url == null || url.isBlank() || !CHECKED.add(url)) return;
        Object connection = class_310.method_1551().method_1562();

        CompletableFuture.runAsync(() -> {
            try {
                Release release = fetch(url);
                class_310 mc = class_310.method_1551();
                // If left the server or went to another one while we consulted: stale news.
                if (mc.method_1562() != connection || !url.equals(updateUrl())) return;
                latest = release;
                String have = installed();
                if (compare(have, release.version()) >= 0) return;

                boolean tooOld = release.minimum() != null
                        && compare(have, release.minimum()) < 0;
                mc.execute(() -> {
                    if (mc.method_1562() != connection || !url.equals(updateUrl())
                            || release.version().equals(ANNOUNCED.put(url, release.version()))) return;
                    announce(release, tooOld);
                });
            } catch (Exception e) {
                // Forget the URL so the next check tries it again.
                CHECKED.remove(url);
                WaveMotes.LOGGER.warn("[WaveChat] could not check the version: {}", e.toString());
                NetDiagnostics.report(url, e);
            }
        });
    }

    /** The manifest URL currently in effect. */
    private static String updateUrl() {
        String url = Hubs.updates();
        return url == null ? "" : url;
    }

    private static Release fetch(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("User-Agent", "WaveChat/" + installed())
                .GET().build();
        // HttpClient doesn't follow redirects on its own; sendFollowing does.
        HttpResponse<String> response = WaveHttp.sendFollowing(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IllegalStateException("HTTP " + response.statusCode() + " en " + url);
        }
        return parse(response.body(), minecraftVersion());
    }

    /** The build for this Minecraft version, with everything the checker needs. */
    public static Release parse(String body, String mcVersion) {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(body);
        } catch (Exception e) {
            throw new IllegalStateException("el JSON de versiones no se entiende");
        }
        if (parsed == null || !parsed.isJsonObject()) throw new IllegalStateException("el JSON de versiones no se entiende");
        var entry = parsed.getAsJsonObject().get(mcVersion);
        if (entry == null || !entry.isJsonObject()) {
            throw new IllegalStateException("no hay build para Minecraft " + mcVersion);
        }
        JsonObject o = entry.getAsJsonObject();
        String version = str(o, "version");
        String jar = str(o, "url");
        if (version == null || jar == null || !jar.startsWith("https://")) {
            throw new IllegalStateException("la entrada de " + mcVersion + " esta incompleta o no apunta a https");
        }
        return new Release(version, jar,
                str(o, "sha256"), str(o, "minimum"), str(o, "summary_en"), str(o, "summary_es"));
    }

    /** A missing or non-primitive field comes back as null instead of breaking the whole check. */
    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static void announce(Release release, boolean tooOld) {
        class_310 mc = class_310.method_1551();
        class_370.method_1990(mc.method_1566(), TOAST,
                class_2561.method_43471("wavechat.update.title"),
                class_2561.method_43469("wavechat.update.available", release.version()));

        // The toast only lasts seconds; the chat line stays, with a click to
        // update on the spot.
        class_2561 line = class_2561.method_43469(tooOld
                        ? "wavechat.update.required" : "wavechat.update.available", release.version())
                .method_27661()
                .method_27692(tooOld ? class_124.field_1061 : class_124.field_1054)
                .method_10852(class_2561.method_43470(" "))
                .method_10852(class_2561.method_43471("wavechat.update.click").method_27696(class_2583.field_24360
                        .method_10977(class_124.field_1075).method_30938(true)
                        .method_10958(new class_2558(class_2558.class_2559.field_11750, "/wc update"))));
        mc.field_1705.method_1743().method_1812(line);

        // The dev's summary, in the player's language when there is one; if not, the English one.
        String summary = mc.method_1526().method_4669().startsWith("es") && release.summaryEs() != null
                ? release.summaryEs() : release.summaryEn();
        if (summary != null && !summary.isBlank()) {
            mc.field_1705.method_1743().method_1812(class_2561.method_43470(summary));
        }

        if (tooOld && WaveMotesConfig.get().updateBlockOutdated && mc.method_1562() != null) {
            // Below the minimum version: drop the connection.
            mc.method_1562().method_48296().method_10747(
                    class_2561.method_43469("wavechat.update.kicked", release.version()));
        }
    }

    /** Registers the button: on the pause menu, when an update is waiting, pressing it downloads the update. */
    public static void registerButton() {
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (!(screen instanceof class_433) || !updateAvailable()) return;
            Screens.getButtons(screen).add(class_4185
                    .method_46430(class_2561.method_43471("wavechat.update.button"),
                            button -> run())
                    .method_46434(scaledWidth - 144, scaledHeight - 74, 140, 20).method_46431());
        });
    }

    public static boolean updateAvailable() {
        return latest != null && compare(installed(), latest.version()) < 0;
    }

    /** The Update button: checks, downloads, and details what is done — and what isn't. */
    public static void run() {
        if (!DOWNLOADING.compareAndSet(false, true)) {
            chat(class_2561.method_43471("wavechat.update.busy"));
            return;
        }
        chat(class_2561.method_43471("wavechat.update.checking"));
        String url = updateUrl();
        CompletableFuture.runAsync(() -> {
            Release release;
            try {
                release = fetch(url);
                latest = release;
            } catch (Exception e) {
                WaveMotes.LOGGER.warn("[WaveChat] could not check the version: {}", e.toString());
                NetDiagnostics.report(url, e);
                DOWNLOADING.set(false);
                chat(class_2561.method_43469("wavechat.update.check_failed", reason(e))
                        .method_27661().method_27692(class_124.field_1061));
                return;
            }
            if (compare(installed(), release.version()) >= 0) {
                DOWNLOADING.set(false);
                chat(class_2561.method_43469("wavechat.update.current", installed())
                        .method_27661().method_27692(class_124.field_1060));
                return;
            }
            chat(class_2561.method_43469("wavechat.update.downloading", release.version()));
            install(release);
        });
    }

    /** A readable line instead of a java Stack Trace in the player's chat when the check fails. */
    private static String reason(Throwable e) {
        String message = e.getMessage();
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }

    private static void chat(class_2561 line) {
        class_310 mc = class_310.method_1551();
        mc.execute(() -> mc.field_1705.method_1743().method_1812(line));
    }

    /**
     * Downloads, verifies the SHA-256 when the manifest gives one, writes the jar
     * into mods/ and moves the running one aside. The new build loads on the next
     * start — a running jar isn't changed out from under the player.
     */
    private static void install(Release release) {
        class_310 mc = class_310.method_1551();
        CompletableFuture.runAsync(() -> {
            try {
                byte[] jar = download(release.url());
                if (release.sha256() != null
                        && !sha256(jar).equalsIgnoreCase(release.sha256().trim())) {
                    throw new IllegalStateException("el sha256 del jar no coincide");
                }
                Path mods = FabricLoader.getInstance().getGameDir().resolve("mods");
                Files.createDirectories(mods);
                String name = "wavechat-" + release.version() + "+" + minecraftVersion() + ".jar";
                Path target = mods.resolve(name);
                if (!mods.normalize().equals(target.normalize().getParent())) {
                    throw new IllegalStateException("la version " + release.version() + " no da un nombre de jar valido");
                }
                // Written under .part first and then moved into place, so an
                // interrupted write never leaves a half jar under the real name.
                Path part = mods.resolve(name + ".part");
                Files.write(part, jar);
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
                disableRunningJar(target); // two jars with the same mod id wouldn't boot
                mc.execute(() -> mc.field_1705.method_1743().method_1812(
                        class_2561.method_43469("wavechat.update.installed", release.version())
                                .method_27661().method_27692(class_124.field_1060)));
            } catch (Exception e) {
                WaveMotes.LOGGER.warn("[WaveChat] could not install the update: {}", e.toString());
                NetDiagnostics.report(release.url(), e);
                mc.execute(() -> mc.field_1705.method_1743().method_1812(
                        class_2561.method_43469("wavechat.update.failed", reason(e))
                                .method_27661().method_27692(class_124.field_1061)));
            } finally {
                DOWNLOADING.set(false);
            }
        });
    }

    private static byte[] download(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMinutes(2))
                .header("User-Agent", "WaveChat/" + installed())
                .GET().build();
        HttpResponse<byte[]> response = WaveHttp.sendFollowing(request, HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());
        return response.body();
    }

    /**
     * The jar we're running gets out of mods/: otherwise the next boot finds two
     * wavechat with the same id. We move, we don't delete: if anything goes wrong
     * we still have the binary there to put it back by hand.
     */
    private static void disableRunningJar(Path installed) throws Exception {
        Path current = FabricLoader.getInstance().getModContainer("wavechat")
                .flatMap(c -> c.getOrigin().getPaths().stream().findFirst())
                .orElse(null);
        if (current == null || !Files.isRegularFile(current)
                || current.toAbsolutePath().equals(installed.toAbsolutePath())) return;
        // The running jar may be locked and unmovable: the new build is already
        // in mods/, so the player is just told what is left to remove by hand.
        try {
            Files.move(current,
                    current.resolveSibling(current.getFileName() + ".disabled"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            WaveMotes.LOGGER.warn("[WaveChat] the old jar is still in mods/ ({}): {}",
                    current.getFileName(), e.toString());
            class_310 mc = class_310.method_1551();
            mc.execute(() -> class_310.method_1551().field_1705.method_1743().method_1812(
                    class_2561.method_43469("wavechat.update.remove_old",
                            current.getFileName().toString())));
        }
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** Returns &lt;0 / 0 / &gt;0 like Comparator, by numeric parts ("0.10.0" &gt; "0.9.5"). */
    public static int compare(String a, String b) {
        String[] left = clean(a).split("\\.");
        String[] right = clean(b).split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = part(left, i);
            int r = part(right, i);
            if (l != r) return Integer.compare(l, r);
        }
        return 0;
    }

    // Cut off the suffix: 0.2.0+1.21.11 is the same 0.2.0 the manifest promises.
    private static String clean(String version) {
        String v = version == null ? "" : version.toLowerCase(Locale.ROOT).trim();
        int cut = v.indexOf('+');
        if (cut >= 0) v = v.substring(0, cut);
        cut = v.indexOf('-');
        return cut >= 0 ? v.substring(0, cut) : v;
    }

    private static int part(String[] parts, int i) {
        if (i >= parts.length) return 0;
        try {
            return Integer.parseInt(parts[i].replaceAll("\\D", "").isEmpty()
                    ? "0" : parts[i].replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
