package id.pelrerio.rohman;

/**
 * The styleable arrays that the custom views read.
 */
public final class ViewResources {
    public static final class AspectRatioStyleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
