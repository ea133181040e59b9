/*
 * Derives every service host name and endpoint address from the one DOMAIN constant, and offers
 * static helpers that list, recognise and describe those hosts. Each method builds its result
 * afresh, and the class holds no mutable state.
 */
package xyz.melvator.wavemotes.client;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class Preset {

    public static final String DOMAIN = "emotehub.example";
    public static final String API = "https://api." + DOMAIN + "/v1/";
    public static final String SITE = "https://mine." + DOMAIN + "/";

    public static final String MANIFEST_URL = API + "emotes/manifest.json";
    public static final String MEDIA_URL = API + "media/";
    public static final String MUSIC_URL = API + "music/";
    public static final String UPLOAD_URL = API + "upload";
    public static final String UPDATE_URL = SITE + "dl/wavechat-latest.json";

    private Preset() {
    }

    /**
     * Six hosts: the bare mine host first, then the five listed subdomains, in that order.
     * LinkedHashSet keeps the insertion order and drops duplicates.
     */
    public static Set<String> servers() {
        Set<String> out = new LinkedHashSet<>();
        out.add("mine." + DOMAIN);
        for (String name : List.of("smp", "cmp", "cmp2", "mirror", "plugins")) {
            out.add(name + ".mine." + DOMAIN);
        }
        return out;
    }

    /**
     * Case-insensitive match on DOMAIN itself or any subdomain of it. Requiring the leading dot
     * rejects a host that merely ends with the same letters; null gives false.
     */
    public static boolean owns(String host) {
        if (host == null) {
            return false;
        }
        String value = host.toLowerCase(Locale.ROOT);
        return value.equals(DOMAIN) || value.endsWith("." + DOMAIN);
    }

    /**
     * Map.of returns an unmodifiable map from each host to a path prefix.
     */
    public static Map<String, String> mirrors() {
        return Map.of(
                "api." + DOMAIN, "/api",
                "mine." + DOMAIN, "/mine"
        );
    }

    /**
     * Returns a readable note on which resolved addresses are right for the api and mine hosts.
     * Any other host, null included, gets an empty string.
     */
    public static String expected(String host) {
        if (("api." + DOMAIN).equals(host)) {
            return "api." + DOMAIN + " goes through Cloudflare: 104.x, 172.67.x or 2606:4700:x are right, "
                    + "anything else is being redirected.";
        }
        if (("mine." + DOMAIN).equals(host)) {
            return "mine." + DOMAIN + " is NOT behind Cloudflare: it points straight at our own machine, "
                    + "so a Cloudflare address here means something is in the way.";
        }
        return "";
    }
}
