/*
 * A Sunshine-based design with decorations hidden, decorative rows kept to the middle, and
 * relative insets of 0.3 on every side. Both the background and the pair of decorator images come
 * from seeded pickers registered in seedPool. The background is chosen from three particle shapes,
 * and the decorator pair from three fixed drawable pairs. The same seed therefore gives the same
 * background and decorator pair.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import android.support.annotation.Size

import kotlin.jvm.JvmField

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.random.PseudoListRandom
import ly.img.android.pesdk.backend.random.PseudoRangeRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackground
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackgroundBrush
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackgroundCircle
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackgroundTriangle

open class TextDesignParticles : TextDesignSunshine {

    companion object {

        @JvmField
        val ID = "imgly_text_design_particles"
        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignParticles> = object : Parcelable.Creator<TextDesignParticles> {
            override fun createFromParcel(source: Parcel): TextDesignParticles = TextDesignParticles(source)
            override fun newArray(size: Int): Array<TextDesignParticles?> = arrayOfNulls(size)
        }
        protected val DEFAULT_FONT_IDENTIFIERS = listOf(
                "imgly_font_permanent_marker",
                "imgly_font_wolesbro",
                "imgly_font_wolesbro",
                "imgly_font_montserrat_light")
    }

    override val decorationsVisible: Boolean get() = false

    override val decorativeRowsInTheMiddleOnly: Boolean get() = true

    /**
     * Each design object builds its own three background instances. The background getter returns
     * one of these instances rather than a new object.
     */
    internal val backgrounds: List<TextDesignParticlesBackground> = listOf(
            TextDesignParticlesBackgroundBrush(),
            TextDesignParticlesBackgroundCircle(),
            TextDesignParticlesBackgroundTriangle()
    )

    /**
     * The getter ignores the backing field and returns the current seeded pick from backgrounds.
     */
    override var background: TextDesignBackground? = null
        get() = pseudoRandomBackground.get()

    private val pseudoRandomBackground = PseudoListRandom { backgrounds }.alsoAddTo(seedPool)

    @Size(2)
    override fun getRandomDecoratorImages(): Array<ImageSource> =
        when (pseudoRandomDecoType.get()) {
            0 -> arrayOf(
                    ImageSource.create(R.drawable.imgly_text_design_particle_holder_01),
                    ImageSource.create(R.drawable.imgly_text_design_particle_holder_02))
            1 -> arrayOf(
                    ImageSource.create(R.drawable.imgly_text_design_particle_holder_03),
                    ImageSource.create(R.drawable.imgly_text_design_particle_holder_04))
            2 -> arrayOf(
                    ImageSource.create(R.drawable.imgly_text_design_particle_holder_05),
                    ImageSource.create(R.drawable.imgly_text_design_particle_holder_06))
            else -> throw RuntimeException("Random out of range")
        }

    /**
     * The range 0..2 must match the three branches in getRandomDecoratorImages.
     */
    private val pseudoRandomDecoType = PseudoRangeRandom { 0..2 }.alsoAddTo(seedPool)

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    /**
     * The parcel constructor repeats these insets, so a restored copy keeps the same 0.3 margins.
     */
    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts) {
        relativeInsets.top = 0.3f
        relativeInsets.left = 0.3f
        relativeInsets.bottom = 0.3f
        relativeInsets.right = 0.3f
    }

    constructor(parcel: Parcel) : super(parcel) {
        relativeInsets.top = 0.3f
        relativeInsets.left = 0.3f
        relativeInsets.bottom = 0.3f
        relativeInsets.right = 0.3f
    }
}
