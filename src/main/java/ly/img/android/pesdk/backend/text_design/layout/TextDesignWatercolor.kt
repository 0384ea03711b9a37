/*
 * Defines a masked speech-bubble text design that centers its text and takes its row shapes from
 * three watercolor row types. The default font list repeats wolesbro, and the Parcelable creator
 * rebuilds instances through the Parcel constructor.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.text_design.type.Words

open class TextDesignWatercolor : TextDesignMaskedSpeechBubble {
    /**
     * The words are ignored here, so every text gets the same three watercolor types.
     */
    override fun rowTypes(words: Words) = TextDesignWatercolor.possibleRowTypes

    /**
     * Always reports the design as masked.
     */
    override fun isMasked() = true

    override fun alignment() = Paint.Align.CENTER

   constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)
   constructor(parcel: Parcel) : super(parcel)
   constructor(identifier: String, fonts: List<String>)
            : super(identifier, fonts)

   companion object {
      @JvmField
      val ID = "imgly_text_design_watercolor"
      // Wolesbro is listed twice, so it makes up two of the three entries.
      private val DEFAULT_FONT_IDENTIFIERS = listOf(
              "imgly_font_permanent_marker",
              "imgly_font_wolesbro",
              "imgly_font_wolesbro")

      @JvmField
      val CREATOR: Parcelable.Creator<TextDesignWatercolor> = object : Parcelable.Creator<TextDesignWatercolor> {
         override fun createFromParcel(source: Parcel): TextDesignWatercolor = TextDesignWatercolor(source)
         override fun newArray(size: Int): Array<TextDesignWatercolor?> = arrayOfNulls(size)
      }

      // Held in the companion object, so all instances share this one list.
      private val possibleRowTypes = listOf(
              TextDesignMasked.RowType.watercolor1,
              TextDesignMasked.RowType.watercolor2,
              TextDesignMasked.RowType.watercolor3
      )
   }
}
