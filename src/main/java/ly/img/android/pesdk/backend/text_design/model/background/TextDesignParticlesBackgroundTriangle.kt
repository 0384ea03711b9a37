/*
 * Defines a particle background whose image set is ten triangle drawables, each wrapped as an
 * ImageSource and handed as one list to the TextDesignParticlesBackground constructor.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.text_design.R

/**
 * Only the image list differs from the base class; no member is overridden here, and the list
 * keeps the resource numbering order.
 */
internal class TextDesignParticlesBackgroundTriangle : TextDesignParticlesBackground(
  listOf(
    R.drawable.imgly_text_design_particle_triangle_01,
    R.drawable.imgly_text_design_particle_triangle_02,
    R.drawable.imgly_text_design_particle_triangle_03,
    R.drawable.imgly_text_design_particle_triangle_04,
    R.drawable.imgly_text_design_particle_triangle_05,
    R.drawable.imgly_text_design_particle_triangle_06,
    R.drawable.imgly_text_design_particle_triangle_07,
    R.drawable.imgly_text_design_particle_triangle_08,
    R.drawable.imgly_text_design_particle_triangle_09,
    R.drawable.imgly_text_design_particle_triangle_10
  ).map { ImageSource.create(it) }
)
