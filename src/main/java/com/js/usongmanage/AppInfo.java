/*
 * Holds fixed identity strings and derives display text for the version, release channel and
 * platform. The version is read from /app-build.properties on every call, and a missing file, a
 * missing key, a blank value or an unexpanded "${" placeholder all yield "Development build".
 * channelLabel and platformLabel turn raw strings into short labels, and their package-private
 * overloads take the inputs directly.
 */
package com.js.usongmanage;

import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

/**
 * Application identity and build information.
 */
public final class AppInfo {
    public static final String NAME = "uSongManage";
    public static final String COMPANY = "Harbor Lane Studio";
    public static final String WEBSITE = "https://harborlane.example/";
    public static final String DESCRIPTION = "Song and playlist management for Cymatic Audio devices.";
    public static final String COPYRIGHT = "© 2026 Harbor Lane Studio. All rights reserved.";
    public static final String INDEPENDENCE = "uSongManage is an independent application and is not affiliated with Cymatic Audio.";

    private AppInfo() {
    }

    /**
     * Loads the file again on each call; a read error is logged at DEBUG and the empty Properties
     * then gives "Development build".
     */
    public static String version() {
        var properties = new Properties();
        try (var input = AppInfo.class.getResourceAsStream("/app-build.properties")) {
            if (input != null) {
                properties.load(input);
            }
        } catch (IOException exception) {
            System.getLogger(AppInfo.class.getName())
                .log(System.Logger.Level.DEBUG, "Version unavailable", exception);
        }
        return displayVersion(properties.getProperty("app.version", ""));
    }

    static String displayVersion(String version) {
        // For example "${app.version}" becomes "Development build", and " 2.0.1 " becomes "2.0.1".
        return version == null || version.isBlank() || version.contains("${")
            ? "Development build" : version.trim();
    }

    static String channelLabel(String displayVersion) {
        // Passing the value through displayVersion again accepts raw or already-displayed strings;
        // lowercasing makes every check below case-insensitive.
        var version = displayVersion(displayVersion).toLowerCase(Locale.ROOT);
        // Checked first, so "1.0-beta-SNAPSHOT" gives "DEV", not "BETA".
        if (version.equals("development build") || version.contains("snapshot")) {
            return "DEV";
        }
        // Needs "-" or "." before beta, and then either the end or "." or "-": "1.2.0-beta" and
        // "1.2.0-beta.3" match, but "1.2.0beta" and "1.2.0-betax" do not.
        if (version.matches(".*[-.]beta(?:[.-].*)?")) {
            return "BETA";
        }
        if (version.matches(".*[-.]rc(?:[.-].*)?")) {
            return "RC";
        }
        return "";
    }

    public static String platformLabel() {
        return platformLabel(System.getProperty("os.name", "Unknown"), System.getProperty("os.arch", ""));
    }

    static String platformLabel(String operatingSystem, String architecture) {
        var rawSystem = operatingSystem.toLowerCase(Locale.ROOT);
        // For example "Mac OS X" gives "macOS" and "Windows 11" gives "Windows"; other names, such
        // as "Linux", pass through unchanged.
        var system = rawSystem.startsWith("mac") || rawSystem.equals("darwin") ? "macOS"
            : rawSystem.startsWith("windows") ? "Windows" : operatingSystem;
        var arch = switch (architecture.toLowerCase(Locale.ROOT)) {
            case "x86_64", "amd64", "x64" -> "x64";
            case "aarch64", "arm64" -> "ARM64";
            case "x86", "i386", "i486", "i586", "i686" -> "x86";
            default -> architecture;
        };
        // For example ("Mac OS X", "aarch64") gives "macOS ARM64"; a blank architecture leaves
        // only the system name.
        return arch.isBlank() ? system : system + " " + arch;
    }
}
