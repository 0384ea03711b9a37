/*
 * Describes a text-design banner as an image source, a font identifier and insets stored as
 * fractions. Instances can be written to a Parcel and read back, and the companion holds the
 * ready-made presets. insets(width) turns the stored fractions into insets for a given width.
 */
package ly.img.android.pesdk.backend.text_design.model

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.kotlin_extension.KParcelable
import ly.img.android.pesdk.kotlin_extension.parcelableCreator

data class TextDesignBanderole internal constructor(
        internal val image: ImageSource,
        internal val fontId: String,
        private val relativeInsets: MultiRect
) : KParcelable {

    /**
     * Reads the fields in the same order writeToParcel writes them: image, then fontId, then
     * relativeInsets. Each !! throws if the Parcel yields null for that field.
     */
    constructor(p: Parcel) : this(
            p.readParcelable(ImageSource::class.java.classLoader)!!,
            p.readString()!!,
            p.readParcelable(MultiRect::class.java.classLoader)!!
    )

    /**
     * The image is written first, with the rest chained through also, so the write order matches
     * the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeParcelable(image, 0).also {
        dest.writeString(fontId)
        dest.writeParcelable(relativeInsets, 0)
    }

    /**
     * Stored fractions are independent of size, so the same preset fits any width. The result is
     * MultiRect.obtain on the stored insets, then scaleSize(width).
     */
    fun insets(width: Float) = MultiRect.obtain(relativeInsets).scaleSize(width)


    companion object {
        @JvmField
        val small = TextDesignBanderole(
                ImageSource.create(R.drawable.imgly_text_design_asset_banderole_small),
                "imgly_font_campton_bold",
                MultiRect.obtain().also {
                    // The small and both celebrate presets use 0.05 for top and bottom and 0.2 for
                    // left and right.
                    it.setTop(0.05f)
                    it.setLeft(0.2f)
                    it.setBottom(0.05f)
                    it.setRight(0.2f)
                }
        )

        @JvmField
        val rectangle = TextDesignBanderole(
                ImageSource.create(R.drawable.imgly_text_design_asset_black_background),
                "imgly_font_campton_bold",
                MultiRect.obtain().also {
                    // The rectangle preset uses 0.05 on all four sides.
                    it.setTop(0.05f)
                    it.setLeft(0.05f)
                    it.setBottom(0.05f)
                    it.setRight(0.05f)
                }
        )

        @JvmField
        val celebrate1 = TextDesignBanderole(
                ImageSource.create(R.drawable.imgly_text_design_asset_celebrate_01),
                "imgly_font_rasa_500",
                MultiRect.obtain().also {
                    it.setTop(0.05f)
                    it.setLeft(0.2f)
                    it.setBottom(0.05f)
                    it.setRight(0.2f)
                }
        )

        @JvmField
        val celebrate2 = TextDesignBanderole(
                ImageSource.create(R.drawable.imgly_text_design_asset_celebrate_02),
                "imgly_font_rasa_500",
                MultiRect.obtain().also {
                    it.setTop(0.05f)
                    it.setLeft(0.2f)
                    it.setBottom(0.05f)
                    it.setRight(0.2f)
                }
        )


        // Recreates instances through the Parcel constructor, as Android needs for Parcelable
        // types.
        @JvmField
        val CREATOR = parcelableCreator(::TextDesignBanderole)
    }
}
