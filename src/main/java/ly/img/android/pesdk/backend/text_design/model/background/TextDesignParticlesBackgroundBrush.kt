/*
 * Configures the particles background with ten brush drawables and a particle radius of 0.06. It
 * keeps the default limit of 50 particles.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.text_design.R

/**
 * Radius 0.06 becomes a 60-unit offset, so each candidate square is 120 units wide, compared with
 * 80 at the default 0.04.
 */
class TextDesignParticlesBackgroundBrush : TextDesignParticlesBackground(
    listOf(
        ImageSource.create(R.drawable.imgly_text_design_particle_brush_01),
        ImageSource.create(R.drawable.imgly_text_design_particle_brush_02),
        ImageSource.create(R.drawable.imgly_text_design_particle_brush_03),
        ImageSource.create(R.drawable.imgly_text_design_particle_brush_04),
        ImageSource.create(R.drawable.imgly_text_design_particle_brush_05),
        ImageSource.create(R.drawable.imgly_text_design_particle_brush_06),
        ImageSource.create(R.drawable.imgly_text_design_particle_brush_07),
        ImageSource.create(R.drawable.imgly_text_design_particle_brush_08),
        ImageSource.create(R.drawable.imgly_text_design_particle_brush_09),
        ImageSource.create(R.drawable.imgly_text_design_particle_brush_10)
    ),
    relativeParticleRadius = 0.06f
)
