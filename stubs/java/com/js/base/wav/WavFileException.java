// Stands for com.js.base.wav.WavFileException of the maker's base library, which cannot be had.
package com.js.base.wav;

/** A file that is not a WAV this package can read, or a request the WAV format cannot hold. */
public class WavFileException extends Exception {
    public WavFileException(String message) {
        super(message);
    }
}
