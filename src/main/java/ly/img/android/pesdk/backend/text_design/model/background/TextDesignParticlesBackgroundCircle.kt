/*
 * Configures the particles background with ten circle drawables and a particle radius of 0.06. The
 * cap of 50 particles is inherited unchanged.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.text_design.R

/**
 * The larger 0.06 radius makes squares 120 units wide. Fewer of them fit around the text before
 * the 1000-try limit stops placement.
 */
class TextDesignParticlesBackgroundCircle : TextDesignParticlesBackground(
    listOf(
        ImageSource.create(R.drawable.imgly_text_design_particle_circle_01),
        ImageSource.create(R.drawable.imgly_text_design_particle_circle_02),
        ImageSource.create(R.drawable.imgly_text_design_particle_circle_03),
        ImageSource.create(R.drawable.imgly_text_design_particle_circle_04),
        ImageSource.create(R.drawable.imgly_text_design_particle_circle_05),
        ImageSource.create(R.drawable.imgly_text_design_particle_circle_06),
        ImageSource.create(R.drawable.imgly_text_design_particle_circle_07),
        ImageSource.create(R.drawable.imgly_text_design_particle_circle_08),
        ImageSource.create(R.drawable.imgly_text_design_particle_circle_09),
        ImageSource.create(R.drawable.imgly_text_design_particle_circle_10)
    ),
    relativeParticleRadius = 0.06f
)
