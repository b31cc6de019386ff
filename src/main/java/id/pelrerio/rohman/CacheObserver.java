package id.pelrerio.rohman;

/**
 * An observer of the audio cache, held by the screens.
 */
public interface CacheObserver {
}
