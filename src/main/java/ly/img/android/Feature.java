package ly.img.android;

/** Licensed features, as asked of {@link PESDK#hasFeature(Feature)}. */
public enum Feature {
    /**
     * PESDK.hasFeature returns false for this, as for any feature.
     */
    STICKER
}
