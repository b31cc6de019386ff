package id.pelrerio.rohman;

public final class BuildConfig {
    public static final String APPLICATION_ID = "id.pelrerio.rohman";
}
