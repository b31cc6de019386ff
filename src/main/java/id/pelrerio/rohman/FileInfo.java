/*
 * Holds the five metadata strings that FileInfoTask.read fills in; any of them is null when the
 * file lacks that field.
 */
package id.pelrerio.rohman;

/**
 * The metadata of an audio file, as MediaMetadataRetriever reads it.
 */
public class FileInfo {
    String title, album, artist, year, description;

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }

    public String getDescription() {
        return description;
    }
}
