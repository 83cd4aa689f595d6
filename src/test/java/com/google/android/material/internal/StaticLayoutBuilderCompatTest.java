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

    private static final String LINES = "one\ntwo\nthree\nfour";
    private final TextPaint paint = new TextPaint();

    @Test
    public void buildsLayoutWithGivenAlignmentAndSpacing() throws StaticLayoutBuilderCompat.StaticLayoutBuilderCompatException {
        StaticLayout layout = StaticLayoutBuilderCompat.c(LINES, paint, 200)
                .d(Layout.Alignment.ALIGN_CENTER).i(3f, 2f).a();
        assertEquals(4, layout.getLineCount());
        assertEquals(200, layout.getWidth());
        assertEquals(Layout.Alignment.ALIGN_CENTER, layout.getAlignment());
        assertEquals(3f, layout.getSpacingAdd(), 0f);
        assertEquals(2f, layout.getSpacingMultiplier(), 0f);
        assertEquals(Layout.DIR_LEFT_TO_RIGHT, layout.getParagraphDirection(0));
    }

    @Test
    public void singleLineIsEllipsizedToWidth() throws StaticLayoutBuilderCompat.StaticLayoutBuilderCompatException {
        String text = "The quick brown fox jumps over the lazy dog";
        StaticLayout layout = StaticLayoutBuilderCompat.c(text, paint, 20).j(1).e(TextUtils.TruncateAt.END).a();
        CharSequence expected = TextUtils.ellipsize(text, paint, 20, TextUtils.TruncateAt.END);
        assertEquals(1, layout.getLineCount());
        assertEquals(expected.toString(), layout.getText().toString());
    }

    @Test
    public void rightToLeftSingleLineIsAlignedOpposite() throws StaticLayoutBuilderCompat.StaticLayoutBuilderCompatException {
        StaticLayout layout = StaticLayoutBuilderCompat.c("abc", paint, 200).h(true).j(1).a();
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, layout.getAlignment());
        assertEquals(Layout.DIR_RIGHT_TO_LEFT, layout.getParagraphDirection(0));

        StaticLayout multi = StaticLayoutBuilderCompat.c(LINES, paint, 200).h(true).a();
        assertEquals(Layout.Alignment.ALIGN_NORMAL, multi.getAlignment());
    }

    @Test
    public void maxLinesLimitsAndConfigurerRunsLast() throws StaticLayoutBuilderCompat.StaticLayoutBuilderCompatException {
        assertEquals(2, StaticLayoutBuilderCompat.c(LINES, paint, 200).j(2).e(TextUtils.TruncateAt.END).a().getLineCount());
        StaticLayout configured = StaticLayoutBuilderCompat.c(LINES, paint, 200).j(3).e(TextUtils.TruncateAt.END).k(builder -> builder.setMaxLines(1)).a();
        assertEquals(1, configured.getLineCount());
    }
}
