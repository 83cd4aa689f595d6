/*
 * Checks StaticLayoutBuilderCompat.build with a default TextPaint. Alignment and spacing are
 * carried over, and a single line is pre-ellipsized. Single-line right-to-left text is aligned
 * opposite while multi-line text is not, and a configurer overrides maxLines. The spacing and
 * configurer assertions hold only on the API 23 path, since the reflection path fixes spacing at 0
 * and 1 and never calls a configurer.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaticLayoutBuilderCompatTest {

    /**
     * Three newlines make four lines at width 200.
     */
    private static final String LINES = "one\ntwo\nthree\nfour";
    private final TextPaint paint = new TextPaint();

    @Test
    public void buildsLayoutWithGivenAlignmentAndSpacing() throws StaticLayoutBuilderCompat.StaticLayoutBuilderCompatException {
        StaticLayout layout = StaticLayoutBuilderCompat.obtain(LINES, paint, 200)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(3f, 2f).build();
        assertEquals(4, layout.getLineCount());
        assertEquals(200, layout.getWidth());
        assertEquals(Layout.Alignment.ALIGN_CENTER, layout.getAlignment());
        // Reading back 3 and 2 shows setLineSpacing reached the builder, which happens only for
        // non-default values.
        assertEquals(3f, layout.getSpacingAdd(), 0f);
        assertEquals(2f, layout.getSpacingMultiplier(), 0f);
        assertEquals(Layout.DIR_LEFT_TO_RIGHT, layout.getParagraphDirection(0));
    }

    @Test
    public void singleLineIsEllipsizedToWidth() throws StaticLayoutBuilderCompat.StaticLayoutBuilderCompatException {
        String text = "The quick brown fox jumps over the lazy dog";
        StaticLayout layout = StaticLayoutBuilderCompat.obtain(text, paint, 20).setMaxLines(1).setEllipsize(TextUtils.TruncateAt.END).build();
        // The expected text is computed the same way build() shortens single-line text, so the
        // comparison holds for any paint metrics.
        CharSequence expected = TextUtils.ellipsize(text, paint, 20, TextUtils.TruncateAt.END);
        assertEquals(1, layout.getLineCount());
        assertEquals(expected.toString(), layout.getText().toString());
    }

    @Test
    public void rightToLeftSingleLineIsAlignedOpposite() throws StaticLayoutBuilderCompat.StaticLayoutBuilderCompatException {
        StaticLayout layout = StaticLayoutBuilderCompat.obtain("abc", paint, 200).setIsRtl(true).setMaxLines(1).build();
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, layout.getAlignment());
        assertEquals(Layout.DIR_RIGHT_TO_LEFT, layout.getParagraphDirection(0));

        // Without setMaxLines(1) the opposite alignment is not applied, and ALIGN_NORMAL stays.
        StaticLayout multi = StaticLayoutBuilderCompat.obtain(LINES, paint, 200).setIsRtl(true).build();
        assertEquals(Layout.Alignment.ALIGN_NORMAL, multi.getAlignment());
    }

    @Test
    public void maxLinesLimitsAndConfigurerRunsLast() throws StaticLayoutBuilderCompat.StaticLayoutBuilderCompatException {
        assertEquals(2, StaticLayoutBuilderCompat.obtain(LINES, paint, 200).setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).build().getLineCount());
        // The builder gets maxLines 3 and the configurer then sets 1; a single line proves the
        // configurer runs last.
        StaticLayout configured = StaticLayoutBuilderCompat.obtain(LINES, paint, 200).setMaxLines(3).setEllipsize(TextUtils.TruncateAt.END).setStaticLayoutBuilderConfigurer(builder -> builder.setMaxLines(1)).build();
        assertEquals(1, configured.getLineCount());
    }
}
