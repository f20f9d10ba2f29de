/*
 * Immutable tree node for the project library. It holds a kind, path, optional device and
 * category, a loaded song or playlist, a problem text for nodes that failed to load, and an
 * unmodifiable copy of its children.
 */
package com.js.usongmanage.library;

import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongProject;
import com.js.usongmanage.settings.SupportedDevice;

import java.nio.file.Path;
import java.util.List;

public record LibraryNode(String name, Path path, Kind kind, SupportedDevice device,
                          ProjectLibraryLayout.Category category, uToolSongProject song,
                          uToolPlaylist playlist, String problem, List<LibraryNode> children) {
    public enum Kind { ROOT, DEVICE, CATEGORY, FOLDER, SONG, PLAYLIST, ERROR }

    public LibraryNode {
        children = List.copyOf(children);
    }

    /**
     * Counts matching nodes recursively across the subtree, this node included.
     */
    public long count(Kind searched) {
        return (kind == searched ? 1 : 0) + children.stream().mapToLong(child -> child.count(searched)).sum();
    }

    /**
     * Error nodes show a suffix so tree cells mark them as failed.
     */
    @Override public String toString() { return kind == Kind.ERROR ? name + " (could not load)" : name; }
}
