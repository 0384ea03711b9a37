/*
 * Tests how text designs bound to a fresh host turn text into layout data made of lines and rows.
 * Every layout is read through rows(), which checks that each row has a positive size and that the
 * rows hold all the words in order, and which builds a signature string. Equal signatures show
 * that the same seed gives the same layout on a new design instance. Other tests check rules of
 * single designs: Sunshine's fonts by row length and its merging of short lines, EqualWidth's
 * backgrounds and letter case, and Masked's single square row.
 */
package ly.img.android.pesdk.backend.text_design;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.text_design.layout.*;
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData;
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignEqualWidthBackground;
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow;
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMasked;
import ly.img.android.pesdk.backend.text_design.type.Words;
import ly.img.android.pesdk.example.TextDesignExample;

@RunWith(RobolectricTestRunner.class)
public class TextDesignLayoutTest {
    static final String LONG = "Summer days are the best days of the whole year";
    StateHandler host;

    @Before
    public void setUp() {
        host = TextDesignExample.startHost();
    }

    TextDesignLayoutData layout(TextDesign design, long seed, String text) {
        design.bindStateHandler(host);
        // The multiplication wraps in long arithmetic, so seeds 1 to 6 differ in many bits, while
        // seed 0 stays 0.
        design.setSeed(seed * 0x9E3779B97F4A7C15L); // spread like nanoTime seeds
        return design.generateLayoutData(text, 1000f);
    }

    /** Rows as text; checks every row has a size and that the rows hold all words in order. */
    static String rows(TextDesignLayoutData data, String text) {
        StringBuilder sig = new StringBuilder(), words = new StringBuilder();
        for (TextDesignRow row : data.getRows()) {
            float w = row.getSize().getWidth(), h = row.getSize().getHeight();
            assertTrue(text + ": row size " + w + "x" + h, w > 0 && h > 0 && !Float.isInfinite(h));
            assertFalse(row.getElements().isEmpty());
            for (String word : row.getWords()) words.append(' ').append(word);
            // The signature holds row class, words, font id, size rounded to whole units and the
            // masked flag, so two layouts match only if all of these agree.
            sig.append(row.getClass().getSimpleName()).append(row.getWords()).append(row.getAttributes().getFont().getId())
                    .append(Math.round(w)).append('x').append(Math.round(h))
                    .append(row instanceof TextDesignRowMasked && ((TextDesignRowMasked) row).isMasked()).append(';');
        }
        // Spaces are collapsed and case is ignored, because designs change case and spacing.
        assertEquals(text.toLowerCase(), words.toString().trim().replaceAll(" +", " ").toLowerCase());
        return sig.toString();
    }

    @Test
    public void sixDesignsLayOutTextAndRepeatItBySeed() {
        String[] ids = {TextDesignMasked.ID, TextDesignWatercolor.ID, TextDesignSunshine.ID,
                TextDesignParticles.ID, TextDesignEqualWidth.ID, TextDesignCelebrateSimple.ID};
        for (String id : ids) {
            TextDesign design = TextDesignExample.designById(id);
            Set<String> bySeed = new HashSet<>();
            for (long seed = 1; seed <= 6; seed++) {
                for (String text : new String[]{"Hi", LONG}) {
                    String sig = rows(layout(design, seed, text), text);
                    // A second, freshly made design with the same id and seed must give the same
                    // signature, so state left in the reused design must not change the layout.
                    assertEquals(id, sig, rows(layout(TextDesignExample.designById(id), seed, text), text));
                    if (text == LONG) bySeed.add(sig);
                }
            }
            // At least two of the six seeds must give a different layout of the long text.
            assertTrue(id + " ignores the seed", bySeed.size() > 1);
        }
    }

    static class SunshineProbe extends TextDesignSunshine {
        Set<String> fonts(String word) {
            Words words = new Words();
            words.splitIntoWords(word);
            Set<String> ids = new TreeSet<>();
            // Asks for the font of row indexes 0 to 7 and collects the ids sorted.
            for (int i = 0; i < 8; i++) ids.add(fontForRow(i, words).getId());
            return ids;
        }
    }

    @Test
    public void sunshineLeavesOutFontsInvalidForShortRows() {
        SunshineProbe probe = new SunshineProbe();
        probe.bindStateHandler(host);
        String pm = "imgly_font_permanent_marker", wb = "imgly_font_wolesbro", ml = "imgly_font_montserrat_light";
        // Two or three characters allow only the marker font, four add wolesbro, and five add
        // montserrat light.
        assertEquals(Set.of(pm), probe.fonts("ab"));
        assertEquals(Set.of(pm), probe.fonts("abc"));
        assertEquals(Set.of(pm, wb), probe.fonts("abcd"));
        assertEquals(Set.of(pm, wb, ml), probe.fonts("abcde"));
        // Spaces are not counted: "ab cd e" has five characters and gets the same fonts as
        // "abcde".
        assertEquals(Set.of(pm, wb, ml), probe.fonts("ab cd e"));
    }

    @Test
    public void equalWidthTakesAPresetBackgroundAndOneScriptRowAtMost() {
        List<TextDesignEqualWidthBackground> presets = Arrays.asList(TextDesignEqualWidthBackground.Companion.getBackgrounds());
        Set<Object> used = new HashSet<>();
        int withScript = 0;
        TextDesignEqualWidth design = new TextDesignEqualWidth();
        for (long seed = 0; seed < 30; seed++) {
            TextDesignLayoutData data = layout(design, seed, LONG);
            // Over 30 seeds, each background is one of the presets, script rows are lower case,
            // other rows are upper case, there is at most one script row, and both a seed with a
            // script row and more than one background turn up.
            assertTrue(presets.contains(data.getBackground()));
            used.add(data.getBackground());
            int script = 0;
            for (TextDesignRow row : data.getRows()) {
                if (row.getAttributes().getFont().getId().equals("imgly_font_petit_formal_script")) {
                    script++;
                    assertEquals(row.getWords().joined(" ").toLowerCase(), row.getWords().joined(" "));
                } else {
                    assertEquals(row.getWords().joined(" ").toUpperCase(), row.getWords().joined(" "));
                }
            }
            assertTrue("seed " + seed + ": " + script + " script rows", script <= 1);
            if (script == 1) withScript++;
        }
        assertTrue(withScript > 0);
        assertTrue(used.size() > 1);
    }

    @Test
    public void maskedLowerCasesIntoOneSquareRowMaskedBySeed() {
        TextDesignMasked design = new TextDesignMasked();
        Set<Boolean> masked = new HashSet<>();
        for (long seed = 0; seed < 10; seed++) {
            TextDesignLayoutData data = layout(design, seed, "Hello Big\nWORLD of  Summer");
            // The text is lower-cased and the newline becomes a space, while the double space
            // stays; the row's single word joins all the words with single spaces.
            assertEquals("hello big world of  summer", data.getText());
            assertEquals(1, data.getLines().size());
            assertEquals(1, data.getRows().size());
            TextDesignRowMasked row = (TextDesignRowMasked) data.getRows().get(0);
            assertEquals(List.of("hello big world of summer"), row.getWords());
            assertEquals(row.getSize().getWidth(), row.getSize().getHeight(), 0.01f);
            masked.add(row.isMasked());
        }
        // Both masked and unmasked rows turn up over the ten seeds.
        assertEquals(2, masked.size());
    }

    @Test
    public void shortLinesMergeIntoANeighbourKeepingTheOrder() {
        TextDesignSunshine design = new TextDesignSunshine();
        String text = "a b c d e f g h i j k l";
        for (long seed = 0; seed < 10; seed++) {
            List<Words> lines = layout(design, seed, text).getLines();
            List<String> all = new ArrayList<>();
            for (Words line : lines) {
                // Each line keeps at least three characters, and the upper-cased words keep their
                // order.
                assertTrue(seed + ": " + lines, line.countNumberOfCharacters() >= 3);
                all.addAll(line);
            }
            assertEquals(text.toUpperCase(), String.join(" ", all));
        }
        // A text shorter than three characters stays one line, and a two-character word joins its
        // neighbour on the side it was on.
        assertEquals(List.of(List.of("A", "B")), layout(design, 0, "a b").getLines());
        assertEquals(List.of(List.of("AB", "CDE")), layout(design, 0, "ab cde").getLines());
        assertEquals(List.of(List.of("CDE", "AB")), layout(design, 0, "cde ab").getLines());
    }
}
