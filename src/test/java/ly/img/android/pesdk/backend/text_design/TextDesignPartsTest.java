/*
 * Tests the text design building blocks under Robolectric. It covers splitting and joining words,
 * fitting two boxes into one side, measuring and letter-spacing a font, banderole insets and their
 * parcel round trip, and the layout of image and triple rows. Fonts are looked up by asset id
 * through the font helper. Word lists come from the words helper, which goes through
 * splitIntoWords like the code under test.
 */
package ly.img.android.pesdk.backend.text_design;

import static org.junit.Assert.*;

import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.text.Spannable;
import android.text.style.ScaleXSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.text_design.R;
import ly.img.android.pesdk.backend.text_design.model.TextDesignBanderole;
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement;
import ly.img.android.pesdk.backend.text_design.model.TextDesignUtils;
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes;
import ly.img.android.pesdk.backend.text_design.model.row.block.TextDesignRowTriple;
import ly.img.android.pesdk.backend.text_design.model.row.image.TextDesignRowImage;
import ly.img.android.pesdk.backend.text_design.type.DrawableFont;
import ly.img.android.pesdk.backend.text_design.type.Words;
import ly.img.android.pesdk.example.TextDesignExample;

@RunWith(RobolectricTestRunner.class)
public class TextDesignPartsTest {

    /**
     * Calls startHost on every lookup and reads the font from that host's AssetConfig by id.
     */
    static FontAsset font(String id) {
        return TextDesignExample.startHost().getStateModel(AssetConfig.class).getAssetById(FontAsset.class, id);
    }

    static Words words(String text) {
        Words words = new Words();
        words.splitIntoWords(text);
        return words;
    }

    @Test
    public void wordsSplitJoinAndChangeCase() {
        // Leading, trailing and doubled spaces yield no empty words, and the second splitIntoWords
        // call appends to the list rather than replacing it, giving four words.
        Words w = words("  Lorem  ipsum dolor ");
        w.splitIntoWords("Sit");
        assertEquals(List.of("Lorem", "ipsum", "dolor", "Sit"), w);
        // The count sums word lengths without separators: 5 + 5 + 5 + 3 = 18.
        assertEquals(18, w.countNumberOfCharacters());
        assertEquals("Lorem-ipsum-dolor-Sit", w.joined("-"));
        assertEquals(List.of("LOREM", "IPSUM", "DOLOR", "SIT"), w.copyInUpperCase());
        assertEquals(List.of("lorem", "ipsum", "dolor", "sit"), w.copyInLowerCase());
        assertEquals("Lorem", w.get(0));
        Words seven = words("a b c d e f g");
        // joined(n) makes n groups and gives the spare words to the front groups: seven words in 3
        // groups come out as 3, 2 and 2.
        assertEquals(List.of("a b c", "d e", "f g"), seven.joined(3));
        assertEquals(List.of("a b c d e f g"), seven.joined(1));
        // Asking for more groups than there are words pads the result with empty strings: 9 groups
        // from 7 words end with two "".
        assertEquals(List.of("a", "b", "c", "d", "e", "f", "g", "", ""), seven.joined(9));
    }

    /**
     * Worked numbers: side by side at equal height h, the widths 2h + 0.5h = 300 give h = 120, so
     * 240 and 60. Stacked at equal width w, the heights 0.5w + 2w = 300 give w = 120, so 60 and
     * 240.
     */
    @Test
    public void fitTwoKeepsAspectsAndFillsTheFrame() {
        // 100x50 beside / above 50x100 in 300: sizes that a swapped term or remainder would change
        assertArrayEquals(new float[]{240, 120, 60, 120}, TextDesignUtils.fitTwoInWidth(300, 100, 50, 50, 100), 0.01f);
        assertArrayEquals(new float[]{120, 60, 120, 240}, TextDesignUtils.fitTwoInHeight(300, 100, 50, 50, 100), 0.01f);
    }

    @Test
    public void drawableFontMeasuresText() {
        // Glyph metrics depend on the font, so the absolute sizes are only checked against loose
        // ranges.
        DrawableFont df = new DrawableFont(font("imgly_font_rasa_regular"));
        MultiRect left = df.boundsOf("Hello", 100f, MultiRect.obtain(), 1f, Paint.Align.LEFT);
        assertTrue(left.getWidth() > 100 && left.getHeight() > 30 && left.getHeight() < 150);
        // A line factor of 1.5 scales the bounds' height only and leaves the width as it was.
        MultiRect spaced = df.boundsOf("Hello", 100f, MultiRect.obtain(), 1.5f, Paint.Align.LEFT);
        assertEquals(left.getWidth(), spaced.getWidth(), 0.01f);
        assertEquals(left.getHeight() * 1.5f, spaced.getHeight(), 0.01f);
        float advance = df.widthOf("Hello", 100f);
        // Advance width grows linearly with text size, within 2 %.
        assertEquals(2 * advance, df.widthOf("Hello", 200f), advance * 0.02f);
        MultiRect centred = df.boundsOf("Hello", 100f, MultiRect.obtain(), 1f, Paint.Align.CENTER);
        // With CENTER the bounds shift left by half the advance, since the x origin becomes the
        // text's centre.
        assertEquals(left.centerX() - advance / 2, centred.centerX(), 1f);
        Paint.FontMetrics m100 = df.fontMetrics(100f);
        // The CENTER call above must not leave its alignment on the font's paint.
        assertEquals(Paint.Align.LEFT, df.getPaint().getTextAlign());
        assertTrue(m100.ascent < 0 && m100.descent > 0);
        // Ascent lies above the baseline, so it is negative, and it doubles when the size doubles.
        assertEquals(2 * m100.ascent, df.fontMetrics(200f).ascent, 1f);

        // A no-break space goes between each pair of letters, and each one carries a one-character
        // ScaleXSpan of the factor. "abc" gets two spans, and a single letter gets none.
        Spannable spaced3 = DrawableFont.letterSpaceSpanable("abc", 0.5f);
        assertEquals("a\u00A0b\u00A0c", spaced3.toString());
        ScaleXSpan[] spans = spaced3.getSpans(0, spaced3.length(), ScaleXSpan.class);
        assertEquals(2, spans.length);
        for (ScaleXSpan span : spans) {
            assertEquals(0.5f, span.getScaleX(), 0f);
            assertEquals(1, spaced3.getSpanEnd(span) - spaced3.getSpanStart(span));
            assertEquals('\u00A0', spaced3.charAt(spaced3.getSpanStart(span)));
        }
        assertEquals("a", DrawableFont.letterSpaceSpanable("a", 0.5f).toString());
    }

    @Test
    public void banderoleInsetsScaleWithWidthAndSurviveAParcel() {
        // The insets scale with the width: small gives 20 % and 5 % of 400, and rectangle gives 5
        // % of 1000. The repeated call must return the same values.
        assertEquals(new RectF(80, 20, 80, 20), new RectF(TextDesignBanderole.small.insets(400)));
        assertEquals(new RectF(80, 20, 80, 20), new RectF(TextDesignBanderole.small.insets(400)));
        assertEquals(new RectF(50, 50, 50, 50), new RectF(TextDesignBanderole.rectangle.insets(1000)));
        // The parcel is rewound to position 0 before reading. Without that, the read would start
        // past the written data. Writing the copy again and comparing the raw bytes shows that no
        // field is lost or reordered.
        for (TextDesignBanderole b : Arrays.asList(TextDesignBanderole.small, TextDesignBanderole.celebrate1)) {
            Parcel parcel = Parcel.obtain();
            b.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            TextDesignBanderole copy = TextDesignBanderole.CREATOR.createFromParcel(parcel);
            assertEquals(new RectF(b.insets(400)), new RectF(copy.insets(400)));
            Parcel again = Parcel.obtain();
            copy.writeToParcel(again, 0);
            assertArrayEquals(parcel.marshall(), again.marshall());
        }
    }

    @Test
    public void rowImageOnTheRightKeepsTextAndImageApart() {
        TextDesignAttributes attributes = new TextDesignAttributes(font("imgly_font_campton_bold"));
        TextDesignRowImage row = new TextDesignRowImage(words("Sun"), 1000f, attributes,
                ImageSource.create(R.drawable.imgly_text_design_asset_decorative_03), null, TextDesignRowImage.ImagePosition.right);
        // layout() runs before any size or frame is read.
        row.layout();
        float imageWidth = row.getImageSize().getWidth();
        assertTrue(imageWidth > 0);
        assertEquals(new RectF(0, 0, 1000 - imageWidth, row.getSize().getHeight()), new RectF(row.getTextFrame()));
        // Element 1 is the image; it starts where the text frame ends and reaches the 1000 edge,
        // so the two touch without overlapping.
        MultiRect image = row.getElements().get(1).getFrame();
        assertEquals(1000 - imageWidth, image.left, 0.01f);
        assertEquals(1000f, image.right, 0.01f);
    }

    @Test
    public void rowTripleLaysOutThreeWordGroups() {
        TextDesignAttributes attributes = new TextDesignAttributes(font("imgly_font_campton_bold"));
        // An empty word list lays out to no elements.
        TextDesignRowTriple empty = new TextDesignRowTriple(new Words(), 1000f, attributes, TextDesignRowTriple.Orientation.left);
        empty.layout();
        assertTrue(empty.getElements().isEmpty());
        DrawableFont df = new DrawableFont(attributes.getFont());
        for (TextDesignRowTriple.Orientation o : TextDesignRowTriple.Orientation.values()) {
            // Five words make three groups of 2, 2 and 1 words; only the left orientation keeps
            // them in reading order.
            TextDesignRowTriple row = new TextDesignRowTriple(words("one two three four five"), 1000f, attributes, o);
            row.layout();
            List<String> texts = new ArrayList<>();
            List<MultiRect> f = new ArrayList<>();
            for (TextDesignElement e : row.getElements()) {
                texts.add(e.getText());
                f.add(e.getFrame());
                MultiRect b = df.boundsOf(e.getText(), 1000f, MultiRect.obtain(), 1f, Paint.Align.LEFT);
                // Each frame keeps the aspect of its text's font bounds within 1 %, so text is
                // scaled and never stretched.
                assertEquals(b.getAspect(), e.getFrame().getAspect(), b.getAspect() * 0.01);
            }
            boolean left = o == TextDesignRowTriple.Orientation.left;
            assertEquals(left ? List.of("one two", "three four", "five") : List.of("three four", "five", "one two"), texts);
            // In both orientations elements 0 and 1 form a stacked column with a shared width and
            // left edge, and the remaining group stands beside it.
            assertEquals(f.get(0).getWidth(), f.get(1).getWidth(), 0.5f);
            assertEquals(f.get(0).left, f.get(1).left, 0f);
            assertTrue(f.get(1).top > f.get(0).bottom);
            // The column at x 0 and the one ending at 1000 are 20 px apart.
            MultiRect first = left ? f.get(0) : f.get(2), second = left ? f.get(2) : f.get(0);
            assertEquals(0f, first.left, 0.01f);
            assertEquals(first.right + 20f, second.left, 0.5f);
            assertEquals(1000f, second.right, 0.5f);
            // The row's height is the lowest bottom plus 5 %.
            assertEquals(Math.max(f.get(1).bottom, f.get(2).bottom) * 1.05f, row.getSize().getHeight(), 2f);
        }
    }
}
