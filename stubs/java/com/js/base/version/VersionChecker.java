// Stand-in for the maker's base-library update check, whose update service cannot be had here.
// It reads the published versions from the address in the system property
// "com.js.base.version.url" (a file: URL or a loopback http: URL); with none set the check fails
// with an IOException. The document is JSON:
//   { "<productId>": { "<channel>": { "version": "1.2.0", "downloadUrl": "https://…", "message": "…" } } }
package com.js.base.version;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class VersionChecker {
    public static final String URL_PROPERTY = "com.js.base.version.url";

    public record Result(boolean updateAvailable, String currentVersion, String latestVersion,
                         String message, URI downloadUrl) {
    }

    /**
     * The release channel a version belongs to: "beta", "rc" or "stable"; null for development
     * builds and snapshots, which are never checked.
     */
    public static String channelForVersion(String version) {
        if (version == null) return null;
        String v = version.trim().toLowerCase(Locale.ROOT);
        if (v.isEmpty() || v.equals("development build") || v.contains("snapshot") || v.contains("${")) return null;
        if (v.matches(".*[-.]beta(?:[.-].*)?")) return "beta";
        if (v.matches(".*[-.]rc(?:[.-].*)?")) return "rc";
        return "stable";
    }

    public Result checkPublishedVersion(String productId, String currentVersion) throws IOException {
        String address = System.getProperty(URL_PROPERTY, "").trim();
        if (address.isEmpty()) throw new IOException("No update service is configured.");
        String channel = channelForVersion(currentVersion);
        if (channel == null) throw new IOException("Development builds have no release channel.");
        JSONObject published;
        try {
            URL url = URI.create(address).toURL();
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            try (InputStream in = connection.getInputStream()) {
                published = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException | JSONException e) {
            throw new IOException("Invalid update information: " + e.getMessage(), e);
        }
        JSONObject product = published.optJSONObject(productId);
        JSONObject release = product == null ? null : product.optJSONObject(channel);
        if (release == null) throw new IOException("No published version for " + productId + " (" + channel + ").");
        String latest = release.optString("version", "").trim();
        if (latest.isEmpty()) throw new IOException("The published version is missing.");
        String download = release.optString("downloadUrl", "").trim();
        return new Result(compare(latest, currentVersion.trim()) > 0, currentVersion.trim(), latest,
                release.optString("message", ""), download.isEmpty() ? null : URI.create(download));
    }

    /** Compares the dotted numbers first; on a tie a pre-release ("1.2-rc.1") is older than the release. */
    static int compare(String a, String b) {
        String[] mainA = a.split("-", 2);
        String[] mainB = b.split("-", 2);
        String[] partsA = mainA[0].split("\\.");
        String[] partsB = mainB[0].split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int c = Long.compare(number(partsA, i), number(partsB, i));
            if (c != 0) return c;
        }
        if (mainA.length != mainB.length) return mainA.length == 1 ? 1 : -1;
        return mainA.length == 1 ? 0 : mainA[1].compareTo(mainB[1]);
    }

    private static long number(String[] parts, int index) {
        if (index >= parts.length) return 0;
        String digits = parts[index].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
