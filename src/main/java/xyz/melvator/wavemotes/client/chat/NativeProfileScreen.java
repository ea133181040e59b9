/*
 * Shows and edits the player's own profile through the connection that was active when the screen
 * opened. Loads and saves run on a single background thread, and each result is handed back
 * through class_310.method_1551().execute. It is applied only if field_1755 still refers to this
 * screen and the connection is still current. busy blocks a second request while one is pending,
 * and method_25393 recomputes which widgets accept input from busy, the loaded profile and
 * current().
 */
package xyz.melvator.wavemotes.client.chat;

import com.google.gson.JsonObject;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7529;
import org.lwjgl.glfw.GLFW;

import xyz.melvator.wavemotes.client.hub.NativeConnection;
import xyz.melvator.wavemotes.client.hub.NativeIdentity;

/** Editable native WaveChat profile for the current connection context. */
@Environment(EnvType.CLIENT)
public final class NativeProfileScreen extends class_437 {
    /**
     * One worker thread with a queue of four; further submissions are rejected, and submit()
     * reports that as a wait message. The thread is a daemon, so it does not keep the process
     * alive.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4), task -> { var t = new Thread(task, "wavechat-profile"); t.setDaemon(true); return t; });
    private final class_437 parent;
    private final NativeConnection connection = NativeIdentity.connection();
    /**
     * Captured at construction, so current() turns false after a reconnection even when the same
     * connection object is reused.
     */
    private final String context = connection == null ? "" : connection.connectionContext();
    private JsonObject profile;
    private class_342 name;
    private class_7529 bio;
    private class_4185 save, reload;
    private boolean busy, attempted;
    private String status = "";

    public NativeProfileScreen(class_437 parent) { super(class_2561.method_43470("Mi perfil")); this.parent = parent; }

    @Override protected void method_25426() {
        // Text typed before a rebuild is read from the old widgets and restored into the new ones.
        var oldName = name == null ? "" : name.method_1882();
        var oldBio = bio == null ? "" : bio.method_44405();
        // Centres a 360-pixel column but keeps a 12-pixel margin; for example, width 300 gives x
        // 12 and size 276.
        int x = Math.max(12, (field_22789 - 360) / 2), size = Math.min(360, field_22789 - 24);
        name = method_37063(new class_342(field_22793, x, 76, size, 20, class_2561.method_43470("Nombre visible"))); name.method_1880(96); name.method_1852(oldName);
        bio = method_37063(new class_7529(field_22793, x, 118, size, Math.max(30, field_22790 - 210), class_2561.method_43470("Cuéntanos algo"), class_2561.method_43470("Biografía"))); bio.method_44402(500); bio.method_44400(oldBio);
        save = method_37063(class_4185.method_46430(class_2561.method_43470("Guardar"), b -> submit(true)).method_46434(x, field_22790 - 70, 100, 20).method_46431());
        reload = method_37063(class_4185.method_46430(class_2561.method_43470("Recargar"), b -> submit(false)).method_46434(x + 104, field_22790 - 70, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Volver"), b -> method_25419()).method_46434(x + 208, field_22790 - 70, Math.max(70, size - 208), 20).method_46431());
        // attempted makes the initial profile load happen once, not on every rebuild.
        if (!attempted) { attempted = true; submit(false); }
        method_25393();
    }

    private boolean current() { return connection != null && connection == NativeIdentity.connection() && connection.ready() && context.equals(connection.connectionContext()); }

    @Override public void method_25393() {
        // Clears the profile, both fields and the status whenever the connection is no longer
        // current, so nothing from a previous connection stays on screen.
        if (!current()) { profile = null; name.method_1852(""); bio.method_44400(""); status = "Conexión no disponible."; }
        boolean editable = current() && profile != null && !busy;
        name.method_1888(editable); bio.field_22763 = name.field_22763 = editable; save.field_22763 = editable; reload.field_22763 = current() && !busy;
    }

    private void submit(boolean write) {
        if (busy || !current() || write && profile == null) return;
        // Inputs and the revision are read here on the calling thread, and the worker uses only
        // these copies.
        String display = name.method_1882(), about = bio.method_44405();
        // Saving sends the revision of the last loaded profile. A refusal with status 409 is
        // reported as the profile having changed and needing a reload.
        int revision = profile == null ? 0 : profile.get("revision").getAsInt();
        busy = true; status = write ? "Guardando…" : "Cargando…"; method_25393();
        try {
            WORKER.execute(() -> {
                JsonObject result = null; String problem = "No se pudo completar. Comprueba conexión y permisos de perfil.";
                // Any other failure keeps the generic message, and the result stays null.
                try { result = write ? connection.updateProfile(display, about, revision) : connection.ownProfile(); }
                catch (NativeConnection.Refused denied) { if (denied.status == 409) problem = "El perfil cambió. Recarga antes de guardar."; }
                catch (Exception ignored) { }
                var accepted = result;
                var notice = problem;
                class_310.method_1551().execute(() -> {
                    // Results that arrive after the screen was replaced are discarded without
                    // touching busy.
                    if (class_310.method_1551().field_1755 != this) return;
                    busy = false;
                    // If the connection changed while waiting, method_25393 clears the fields.
                    if (!current()) { method_25393(); return; }
                    if (accepted != null) {
                        profile = accepted;
                        name.method_1852(profile.get("display_name").getAsString());
                        bio.method_44400(profile.get("bio").getAsString());
                        // Displayed values come from the server's response, not from what was
                        // typed.
                        status = write ? "Perfil guardado." : "";
                    } else status = notice;
                    method_25393();
                });
            });
        } catch (RejectedExecutionException full) { busy = false; status = "Espera un momento."; method_25393(); }
    }

    /**
     * Escape always closes the screen. Other keys and typed characters are swallowed unless the
     * profile is editable.
     */
    @Override public boolean method_25404(int key, int scan, int modifiers) { if (key == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; } return !busy && profile != null && current() && super.method_25404(key, scan, modifiers); }
    /**
     * Typed characters are swallowed under the same conditions as keys.
     */
    @Override public boolean method_25400(char character, int modifiers) { return !busy && profile != null && current() && super.method_25400(character, modifiers); }
    @Override public boolean method_25421() { return false; }

    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        int x = Math.max(12, (field_22789 - 360) / 2);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xffffff);
        String account = profile == null ? "" : "Minecraft: " + profile.get("account_name").getAsString();
        graphics.method_25303(field_22793, account, x, 34, 0xdddddd);
        graphics.method_25303(field_22793, "Nombre visible", x, 62, 0xffffff);
        graphics.method_25303(field_22793, "Biografía", x, 104, 0xffffff);
        graphics.method_25303(field_22793, field_22793.method_27523(status, field_22789 - 24), 12, field_22790 - 88, 0xffffff);
        graphics.method_25300(field_22793, "Este perfil solo es visible para ti por ahora.", field_22789 / 2, field_22790 - 38, 0xbbbbbb);
    }

    /**
     * Returns to the screen that opened this one.
     */
    @Override public void method_25419() { class_310.method_1551().method_1507(parent); }
}
