package xyz.melvator.wavemotes.client;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.WaveMotes;

/**
 * Log diagnostics for connections that FAIL before anything reaches the server.
 *
 * <p>Once per host, it writes what the host resolves to, the error, a DNS hint,
 * the system proxy settings, and the result of a manual TLS handshake and, if
 * that fails too, of a plain-text request on port 443.
 */
@Environment(EnvType.CLIENT)
public final class NetDiagnostics {
    private NetDiagnostics() {}

    /** Hosts already reported in this process: two failures, one diagnosis. */
    private static final Set<String> ALREADY = new HashSet<>();

    // -- DETECTION: does this error belong to a TLS/DNS/connect failure? ---------

    /**
     * True if the error, or any of its causes, is a TLS failure, an unknown host
     * or a refused connection.
     */
    public static boolean worthReporting(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            String name = t.getClass().getName();
            // Matching by class name covers every javax.net.ssl exception, but the other two names
            // match exactly, so their subclasses do not count.
            if (name.startsWith("javax.net.ssl.")
                    || name.equals("java.net.UnknownHostException")
                    || name.equals("java.net.ConnectException")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A hint about what the host is expected to resolve to, or {@code null} if
     * there is none for it.
     */
    public static String dnsHint(String host) {
        String hint = Preset.expected(host.toLowerCase(java.util.Locale.ROOT));
        if (hint.isEmpty()) return null;
        return hint + " If the line above says otherwise, the DNS on this machine"
                + " is handing back a server that is not the right one (the browser"
                + " can still be fine: it usually uses DNS-over-HTTPS and not the"
                + " system one).";
    }

    // -- THE DIAGNOSTIC --

    /**
     * Writes the diagnosis for the URL's host to the log, once per host.
     */
    public static void report(String url, Throwable error) {
        try {
            if (!worthReporting(error)) return;
            // A malformed URL throws here and ends up in the outer catch without logging anything.
            String host = java.net.URI.create(url).getHost();
            if (host == null) return;
            synchronized (ALREADY) {
                // The host is marked before probing, so two threads failing at once give one
                // diagnosis, and a probe that fails is not retried.
                if (!ALREADY.add(host)) return; // already diagnosed this process
            }

            java.util.StringJoiner ips = new java.util.StringJoiner(", ");
            try {
                for (java.net.InetAddress a : java.net.InetAddress.getAllByName(host)) {
                    ips.add(a.getHostAddress());
                }
            } catch (Exception e) {
                ips.add("does not resolve (" + e.getClass().getSimpleName() + ")");
            }

            WaveMotes.LOGGER.warn("[WaveChat] network diagnostic for {}: {}", host, ips);
            WaveMotes.LOGGER.warn("[WaveChat] error: {}", error.toString());
            String dns = dnsHint(host);
            if (dns != null) WaveMotes.LOGGER.warn("[WaveChat] {}", dns);
            // The proxies set through system properties (or none).
            WaveMotes.LOGGER.warn("[WaveChat] system proxy: http={} https={} socks={}",
                    System.getProperty("http.proxyHost", "none"),
                    System.getProperty("https.proxyHost", "none"),
                    System.getProperty("socksProxyHost", "none"));
            probe(host);
        } catch (Throwable ignored) {
            // The diagnostic never crashes the error handler it runs in.
        }
    }

    /**
     * Repeats the handshake from the JVM and writes who signs the chain: that
     * separates "the name comes to the wrong server" from "there is a device in
     * the middle breaking the connection".
     */
    private static void probe(String host) {
        try (javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket)
                javax.net.ssl.SSLSocketFactory.getDefault().createSocket()) {
            // A 5-second connect timeout, then a 5-second read timeout for the handshake, so one
            // probe cannot stall the caller for long.
            socket.connect(new java.net.InetSocketAddress(host, 443), 5000);
            socket.setSoTimeout(5000);
            socket.startHandshake();
            java.security.cert.Certificate[] chain =
                    socket.getSession().getPeerCertificates();
            java.security.cert.X509Certificate top =
                    (java.security.cert.X509Certificate) chain[chain.length - 1];
            WaveMotes.LOGGER.warn("[WaveChat] the manual TLS DOES work; the chain"
                    + " is signed by: {}", top.getIssuerX500Principal().getName());
            WaveMotes.LOGGER.warn("[WaveChat] if that name is not a public CA (an"
                    + " antivirus, a firewall or something corporate shows up),"
                    + " that is what breaks the game's connection.");
        } catch (Throwable tls) {
            // The handshake fails here too: look at what answers in the clear.
            WaveMotes.LOGGER.warn("[WaveChat] the manual TLS does not work either: {}",
                    tls.toString());
            plainProbe(host);
        }
    }

    /**
     * SPEAKS IN THE CLEAR to the host's :443 and logs who answers: silence, a
     * redirect to another host (a block page), or a 'Server' header that is or
     * is not the expected one.
     */
    private static void plainProbe(String host) {
        try (java.net.Socket socket = new java.net.Socket()) {
            socket.connect(new java.net.InetSocketAddress(host, 443), 5000);
            socket.setSoTimeout(5000);
            // "Connection: close" makes the peer end the stream, so the read loop stops at EOF
            // instead of waiting for the timeout.
            String hello = "HEAD / HTTP/1.1\r\nHost: " + host
                    + "\r\nConnection: close\r\n\r\n";
            socket.getOutputStream().write(hello.getBytes(
                    java.nio.charset.StandardCharsets.US_ASCII));
            socket.getOutputStream().flush();
            byte[] buf = new byte[1024];
            int read = 0;
            try {
                int n;
                // Reads at most 1024 bytes and stops at EOF or when the buffer is full; anything
                // after that is ignored.
                while (read < buf.length
                        && (n = socket.getInputStream().read(buf, read,
                        buf.length - read)) > 0) {
                    read += n;
                }
            } catch (Throwable timeout) {
                // a timeout or reset still leaves whatever was read so far
            }
            if (read <= 0) {
                WaveMotes.LOGGER.warn("[WaveChat] port 443 on {} answers nothing"
                        + " when spoken to in the clear, so the problem is the TLS on"
                        + " this machine.", host);
                return;
            }
            String raw = new String(buf, 0, read,
                    java.nio.charset.StandardCharsets.US_ASCII);
            WaveMotes.LOGGER.warn("[WaveChat] port 443 on {} answers: {}", host, sanitise(raw));

            // WHO ANSWERS: a redirect elsewhere is a block page.
            String redirect = redirectHost(header(raw, "location"), host);
            if (redirect != null) {
                WaveMotes.LOGGER.warn("[WaveChat] that is a block page: whatever answers"
                        + " for {} on this network sends the connection to {} instead."
                        + " That filter (an ISP 'safe browsing' service, a parental"
                        + " control, the router or an antivirus) is what breaks the mod,"
                        + " and no version of it can get around that: it has to be"
                        + " turned off, or asked to stop blocking {}.",
                        host, redirect, "chat-host.example");
                return;
            }
            String server = header(raw, "server");
            String kind = server == null ? "" : server.toLowerCase(java.util.Locale.ROOT);
            // The server is recognised only by a substring of the Server header; a missing header
            // counts as "not our server".
            if (kind.contains("cloudflare") || kind.contains("nginx")) {
                WaveMotes.LOGGER.warn("[WaveChat] that is our real server ({}"
                        + " answers like that when spoken to in the clear), which means"
                        + " what breaks is the TLS on this machine: antivirus with HTTPS"
                        + " inspection, firewall or VPN.", server);
            } else {
                WaveMotes.LOGGER.warn("[WaveChat] that is NOT our server: {} should"
                        + " answer as 'Server: cloudflare' or 'Server: nginx'. Whoever"
                        + " answers there is the one in the middle.", host);
            }
        } catch (Throwable e) {
            WaveMotes.LOGGER.warn("[WaveChat] could not speak in the clear to 443"
                    + " either: {}", e.toString());
        }
    }

    /**
     * A header's value out of a raw HTTP response (case-blind), or {@code null}.
     */
    public static String header(String raw, String name) {
        String needle = name.toLowerCase(java.util.Locale.ROOT) + ":";
        // Splits on CRLF or bare LF; the first matching line wins, and that could be a body line.
        // "Server: nginx" with the name "server" gives "nginx".
        for (String line : raw.split("\r\n|\n")) {
            if (line.toLowerCase(java.util.Locale.ROOT).startsWith(needle)) {
                return line.substring(needle.length()).trim();
            }
        }
        return null;
    }

    /**
     * The host a redirect sends the connection to — {@code null} when it does not
     * move it: no Location, it is the same host, or the value has no host.
     */
    public static String redirectHost(String location, String host) {
        if (location == null || location.isEmpty()) return null;
        try {
            String to = java.net.URI.create(location).getHost();
            // A relative Location such as "/blocked" has no host, so it is not treated as a
            // redirect elsewhere.
            if (to == null || to.equalsIgnoreCase(host)) return null;
            return to;
        } catch (Throwable badUri) {
            return null;
        }
    }

    /** Bytes → one log-safe line: newlines become '|', other non-printables '.'. */
    private static String sanitise(String raw) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // "HTTP/1.1 301\r\nServer: x" becomes "HTTP/1.1 301.|Server: x": CR turns into '.', LF
            // into '|'.
            s.append(c >= 0x20 && c < 0x7F ? c : (c == '\n' ? '|' : '.'));
        }
        return s.toString();
    }
}
