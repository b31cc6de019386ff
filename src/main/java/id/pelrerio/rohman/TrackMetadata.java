/*
 * Holds three optional track fields as plain public strings, each null until set.
 */
package id.pelrerio.rohman;

/**
 * The artist, album and year of a track.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
