package ly.img.android.pesdk.backend.text_design.layout

/** How [TextDesignCelebrate.layoutRow] lays out a row. */
enum class TextMaskType {
    /** The text is cut out of a solid block. */
    masked,

    /** The text is drawn on a seeded banderole, in that banderole's font. */
    banderole
}
