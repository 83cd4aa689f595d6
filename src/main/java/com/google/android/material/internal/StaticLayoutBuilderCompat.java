package com.google.android.material.internal;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.util.Preconditions;

import java.lang.reflect.Constructor;

/**
 * Builds a StaticLayout with StaticLayout.Builder from API 23, and with a reflected constructor
 * below that.
 */
final class StaticLayoutBuilderCompat {

    // Default hyphenation frequency: 1 from API 23, otherwise 0
    static final int o =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 1 : 0;

    // Reflected StaticLayout constructor used below API 23
    private static Constructor<StaticLayout> q;
    // Whether the constructor has been resolved
    private static boolean p;
    // Text direction heuristic passed to the reflected constructor
    private static Object r;

    /**
     * Wraps any failure while resolving or invoking the layout constructor, keeping the cause.
     */
    static class StaticLayoutBuilderCompatException extends Exception {
        StaticLayoutBuilderCompatException(Throwable t) {
            super("Error thrown initializing StaticLayout " + t.getMessage(), t);
        }
    }

    private CharSequence a;                  // text
    private final TextPaint b;               // paint
    private final int c;                     // width
    private int d;                           // start
    private int e;                           // end
    private Layout.Alignment f;              // alignment
    private int g;                           // max lines
    private TextUtils.TruncateAt m;          // ellipsize
    private StaticLayoutBuilderConfigurer n; // builder configurer
    private float i;                         // line spacing multiplier
    private float h;                         // line spacing extra
    private boolean l;                       // right-to-left
    private int j;                           // hyphenation frequency
    private boolean k;                       // include pad

    /**
     * Defaults are the whole text, normal alignment, no line limit, no extra spacing and padding
     * included.
     */
    private StaticLayoutBuilderCompat(CharSequence source, TextPaint paint, int width) {
        this.a = source;
        this.b = paint;
        this.c = width;
        this.d = 0;
        this.e = source.length();
        this.f = Layout.Alignment.ALIGN_NORMAL;
        this.g = Integer.MAX_VALUE;
        this.h = 0;
        this.i = 1.0f;
        this.j = o;
        this.k = true;
        this.m = null;
    }

    /**
     * Resolves the constructor once; p records success, so a failed attempt is retried on the next
     * call. r is fixed at the first success, and later h() calls do not change it.
     */
    private void b() throws StaticLayoutBuilderCompatException {
        if (p) return;
        try {
            boolean shouldEstimate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && l;
            r =
                    shouldEstimate ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR;
            Class<StaticLayout> layoutClass = StaticLayout.class;
            // Must match the constructor's parameter list exactly, or getDeclaredConstructor
            // throws.
            Class[] types = {
                    CharSequence.class, Integer.TYPE, Integer.TYPE, TextPaint.class, Integer.TYPE,
                    Layout.Alignment.class, TextDirectionHeuristic.class,
                    float.class, float.class, boolean.class,
                    TextUtils.TruncateAt.class, Integer.TYPE, Integer.TYPE
            };
            q = layoutClass.getDeclaredConstructor(types);
            q.setAccessible(true);
            p = true;
        } catch (Exception ex) {
            throw new StaticLayoutBuilderCompatException(ex);
        }
    }

    public static StaticLayoutBuilderCompat c(CharSequence source, TextPaint paint, int width) {
        return new StaticLayoutBuilderCompat(source, paint, width);
    }

    public StaticLayout a() throws StaticLayoutBuilderCompatException {
        // A null text is stored as empty, so later builds reuse it.
        if (a == null) a = "";
        // A negative width is clamped to 0.
        int availWidth = Math.max(0, c);
        CharSequence sourceText = a;
        // Single-line text is ellipsized before layout to fit the available width.
        if (g == 1) {
            sourceText =
                    TextUtils.ellipsize(a, b, availWidth, m);
        }
        // Ellipsizing can shorten the text, so end is clamped to the new length. For example, end
        // 50 with a 20-character result becomes 20, and the field keeps that value.
        e = Math.min(sourceText.length(), e);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Overwrites f, so later builds keep ALIGN_OPPOSITE.
            if (l && g == 1) {
                f = Layout.Alignment.ALIGN_OPPOSITE;
            }
            StaticLayout.Builder builder =
                    StaticLayout.Builder.obtain(sourceText, d, e, b, availWidth);
            builder.setAlignment(f);
            builder.setIncludePad(k);
            builder.setTextDirection(l ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);
            if (m != null) builder.setEllipsize(m);
            builder.setMaxLines(g);
            // Line spacing is set only when it differs from the defaults of 0 extra and 1.0
            // multiplier.
            if (h != 0 || i != 1.0f) {
                builder.setLineSpacing(h, i);
            }
            // Hyphenation frequency applies only to layouts allowing more than one line.
            if (g > 1) {
                builder.setHyphenationFrequency(j);
            }
            // The configurer runs last and can override any setting above.
            if (n != null) n.configure(builder);
            return builder.build();
        }
        b();
        try {
            // This path fixes spacing at multiplier 1 and extra 0 and passes no ellipsize mode;
            // availWidth is also used as the ellipsized width.
            return Preconditions.checkNotNull(q).newInstance(sourceText, d, e, b, availWidth, f, Preconditions.checkNotNull(r), 1f, 0f, k, null, availWidth, g);
        } catch (Exception ex) {
            throw new StaticLayoutBuilderCompatException(ex);
        }
    }

    public StaticLayoutBuilderCompat d(Layout.Alignment alignment) {
        this.f = alignment;
        return this;
    }

    public StaticLayoutBuilderCompat e(TextUtils.TruncateAt ellipsize) {
        this.m = ellipsize;
        return this;
    }

    public StaticLayoutBuilderCompat f(int hyphenationFrequency) {
        this.j = hyphenationFrequency;
        return this;
    }

    public StaticLayoutBuilderCompat g(boolean includePad) {
        this.k = includePad;
        return this;
    }

    public StaticLayoutBuilderCompat h(boolean isRtl) {
        this.l = isRtl;
        return this;
    }

    public StaticLayoutBuilderCompat i(float spacingAdd, float spacingMulti) {
        this.h = spacingAdd;
        this.i = spacingMulti;
        return this;
    }

    public StaticLayoutBuilderCompat j(int maxLines) {
        this.g = maxLines;
        return this;
    }

    public StaticLayoutBuilderCompat k(
            StaticLayoutBuilderConfigurer configurer) {
        this.n = configurer;
        return this;
    }
}
