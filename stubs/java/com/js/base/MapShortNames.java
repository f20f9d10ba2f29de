// Stands for the maker's base library (com.js.base), which cannot be had: only what the program calls.
package com.js.base;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The process-wide map of path placeholders ({@code {$ProjectLib}}, {@code {$AudioLib}}) to absolute folders.
 * Project and playlist files store paths below a mapped folder as {@code <placeholder>/<relative path>};
 * {@link #shorten} writes that form (the longest matching folder wins) and {@link #expand} reads it back
 * (either separator accepted). The instance is also the lock callers hold while they set the mappings and
 * load or save with them.
 */
public final class MapShortNames {
    private static final MapShortNames INSTANCE = new MapShortNames();

    private final Map<String, String> names = new LinkedHashMap<>();

    private MapShortNames() {
    }

    public static MapShortNames getInstance() {
        return INSTANCE;
    }

    /** Maps {@code key} (such as {@code "{$AudioLib}"}) to the folder {@code value}; returns the previous folder. */
    public synchronized String addShortName(String key, String value) {
        return names.put(key, value);
    }

    /** The stored form of an absolute path: the placeholder of the longest mapped folder holding it, else the path. */
    public synchronized String shorten(String path) {
        if (path == null || path.isEmpty()) return path;
        String best = null;
        String rest = null;
        for (var entry : names.entrySet()) {
            String folder = trimSeparator(entry.getValue());
            if (folder.isEmpty()) continue;
            String remainder;
            if (path.equals(folder)) remainder = "";
            else if (path.startsWith(folder) && isSeparator(path.charAt(folder.length()))) {
                remainder = path.substring(folder.length() + 1);
            } else continue;
            if (best == null || folder.length() > trimSeparator(names.get(best)).length()) {
                best = entry.getKey();
                rest = remainder;
            }
        }
        if (best == null) return path;
        return rest.isEmpty() ? best : best + "/" + rest.replace(File.separatorChar, '/');
    }

    /** The absolute path of a stored one: a leading placeholder is replaced, {@code \} and {@code /} both separate. */
    public synchronized String expand(String stored) {
        if (stored == null || stored.isEmpty()) return stored;
        String path = stored;
        for (var entry : names.entrySet()) {
            String key = entry.getKey();
            if (stored.startsWith(key) && (stored.length() == key.length()
                    || isSeparator(stored.charAt(key.length())))) {
                String rest = stored.substring(key.length());
                path = trimSeparator(entry.getValue()) + rest;
                break;
            }
        }
        return path.replace('\\', '/').replace('/', File.separatorChar);
    }

    private static boolean isSeparator(char c) {
        return c == '/' || c == '\\';
    }

    private static String trimSeparator(String folder) {
        String result = folder;
        while (result.length() > 1 && isSeparator(result.charAt(result.length() - 1))) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
