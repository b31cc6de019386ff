/*
 * Declares a single mode, streaming, for playing remote tracks.
 */
package id.pelrerio.rohman;

/**
 * How remote tracks are played.
 */
public enum PlaybackType {
    STREAM
}
