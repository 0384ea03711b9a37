package ly.img.android.pesdk.backend.model.constant;

/** The four corners of a rect. */
public enum RectEdge {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_RIGHT,
    BOTTOM_LEFT;

    /**
     * Clockwise from the top left, the same order as the declaration.
     */
    public static final RectEdge[] EDGES = {TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT};
}
