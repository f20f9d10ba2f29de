package com.js.usongmanage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

/**
 * The release notes kept as plain UTF-8 text in one file next to the settings file; a missing file
 * holds no notes.
 */
final class ReleaseNotesStore {

    private final Path file;

    ReleaseNotesStore(Path file) {
        this.file = file;
    }

    String read() throws IOException {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            return "";
        }
    }
}
