/*
 * Builds a StaticLayout from text, paint and width plus optional settings. obtain() starts a
 * builder with defaults, and the chained setters record options. build() applies them through
 * StaticLayout.Builder on API 23 and up. Below that it uses a reflected constructor, found once
 * and cached in static fields shared by every instance. build() writes back to source, end and
 * alignment, so building the same object again starts from those changed values.
 */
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

    // Default hyphenation frequency: normal from API 23, otherwise none
    static final int DEFAULT_HYPHENATION_FREQUENCY =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? Layout.HYPHENATION_FREQUENCY_NORMAL : Layout.HYPHENATION_FREQUENCY_NONE;

    // Reflected StaticLayout constructor used below API 23
    private static Constructor<StaticLayout> constructor;
    // Whether the constructor has been resolved
    private static boolean initialized;
    // Text direction heuristic passed to the reflected constructor
    private static Object textDirectionHeuristic;

    /**
     * Wraps any failure while resolving or invoking the layout constructor, keeping the cause.
     */
    static class StaticLayoutBuilderCompatException extends Exception {
        /**
         * The message embeds t.getMessage(), which reads "null" when the cause has no message.
         */
        StaticLayoutBuilderCompatException(Throwable t) {
            super("Error thrown initializing StaticLayout " + t.getMessage(), t);
        }
    }

    private CharSequence source;
    private final TextPaint paint;
    private final int width;
    /**
     * start and end bound the range of source that is laid out; build() clamps end to the possibly
     * ellipsized text.
     */
    private int start;
    private int end;
    private Layout.Alignment alignment;
    private int maxLines;
    private TextUtils.TruncateAt ellipsize;
    /**
     * Only the API 23 path calls the configurer.
     */
    private StaticLayoutBuilderConfigurer staticLayoutBuilderConfigurer;
    private float lineSpacingMultiplier;
    private float lineSpacingAdd;
    private boolean isRtl;
    /**
     * Used only on the API 23 path, and only when maxLines is above 1.
     */
    private int hyphenationFrequency;
    private boolean includePad;

    /**
     * Defaults are the whole text, normal alignment, no line limit, no extra spacing and padding
     * included.
     */
    private StaticLayoutBuilderCompat(CharSequence source, TextPaint paint, int width) {
        this.source = source;
        this.paint = paint;
        this.width = width;
        this.start = 0;
        this.end = source.length();
        this.alignment = Layout.Alignment.ALIGN_NORMAL;
        // Integer.MAX_VALUE means no line limit. It also counts as more than one line, so
        // hyphenation applies by default.
        this.maxLines = Integer.MAX_VALUE;
        this.lineSpacingAdd = 0;
        this.lineSpacingMultiplier = 1.0f;
        this.hyphenationFrequency = DEFAULT_HYPHENATION_FREQUENCY;
        this.includePad = true;
        this.ellipsize = null;
    }

    /**
     * Resolves the constructor once; initialized records success, so a failed attempt is retried
     * on the next call. textDirectionHeuristic is fixed at the first success, and later setIsRtl()
     * calls do not change it.
     */
    private void createConstructorWithReflection() throws StaticLayoutBuilderCompatException {
        if (initialized) return;
        try {
            boolean useRtl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isRtl;
            textDirectionHeuristic =
                    useRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR;
            // Must match the constructor's parameter list exactly, or getDeclaredConstructor
            // throws.
            Class<?>[] types = {
                    CharSequence.class, int.class, int.class, TextPaint.class, int.class,
                    Layout.Alignment.class, TextDirectionHeuristic.class,
                    float.class, float.class, boolean.class,
                    TextUtils.TruncateAt.class, int.class, int.class
            };
            // getDeclaredConstructor also returns non-public constructors, and setAccessible lets
            // newInstance call it.
            constructor = StaticLayout.class.getDeclaredConstructor(types);
            constructor.setAccessible(true);
            initialized = true;
        } catch (Exception ex) {
            throw new StaticLayoutBuilderCompatException(ex);
        }
    }

    public static StaticLayoutBuilderCompat obtain(CharSequence source, TextPaint paint, int width) {
        return new StaticLayoutBuilderCompat(source, paint, width);
    }

    public StaticLayout build() throws StaticLayoutBuilderCompatException {
        // A null text is stored as empty, so later builds reuse it.
        if (source == null) source = "";
        // A negative width is clamped to 0.
        int availWidth = Math.max(0, width);
        // The ellipsized copy goes to a local, so source keeps the full text for later builds.
        CharSequence sourceText = source;
        // Single-line text is ellipsized before layout to fit the available width.
        if (maxLines == 1) {
            // TextUtils.ellipsize measures with paint and shortens the text to fit availWidth
            // pixels, putting the ellipsis where the ellipsize mode says.
            sourceText =
                    TextUtils.ellipsize(source, paint, availWidth, ellipsize);
        }
        // Ellipsizing can shorten the text, so end is clamped to the new length. For example, end
        // 50 with a 20-character result becomes 20, and the field keeps that value.
        end = Math.min(sourceText.length(), end);
        // StaticLayout.Builder exists from API 23; older versions fall through to the reflected
        // constructor below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Overwrites alignment, so later builds keep ALIGN_OPPOSITE.
            if (isRtl && maxLines == 1) {
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
            }
            StaticLayout.Builder builder =
                    StaticLayout.Builder.obtain(sourceText, start, end, paint, availWidth);
            builder.setAlignment(alignment);
            builder.setIncludePad(includePad);
            // Direction follows isRtl directly here, unlike the reflection path, which uses the
            // cached heuristic.
            builder.setTextDirection(isRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);
            if (ellipsize != null) builder.setEllipsize(ellipsize);
            // maxLines is always passed, so the default Integer.MAX_VALUE reaches the builder as
            // no limit.
            builder.setMaxLines(maxLines);
            // Line spacing is set only when it differs from the defaults of 0 extra and 1.0
            // multiplier.
            if (lineSpacingAdd != 0 || lineSpacingMultiplier != 1.0f) {
                builder.setLineSpacing(lineSpacingAdd, lineSpacingMultiplier);
            }
            // Hyphenation frequency applies only to layouts allowing more than one line.
            if (maxLines > 1) {
                builder.setHyphenationFrequency(hyphenationFrequency);
            }
            // The configurer runs last and can override any setting above.
            if (staticLayoutBuilderConfigurer != null) staticLayoutBuilderConfigurer.configure(builder);
            return builder.build();
        }
        // Resolution failures are already wrapped, so this call sits outside the try.
        createConstructorWithReflection();
        try {
            // This path fixes spacing at multiplier 1 and extra 0 and passes no ellipsize mode;
            // availWidth is also used as the ellipsized width.
            return Preconditions.checkNotNull(constructor).newInstance(sourceText, start, end, paint, availWidth, alignment, Preconditions.checkNotNull(textDirectionHeuristic), 1f, 0f, includePad, null, availWidth, maxLines);
        } catch (Exception ex) {
            throw new StaticLayoutBuilderCompatException(ex);
        }
    }

    /**
     * Setters only store their value and return this for chaining; nothing is checked until
     * build().
     */
    public StaticLayoutBuilderCompat setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
        return this;
    }

    public StaticLayoutBuilderCompat setEllipsize(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
        return this;
    }

    public StaticLayoutBuilderCompat setHyphenationFrequency(int hyphenationFrequency) {
        this.hyphenationFrequency = hyphenationFrequency;
        return this;
    }

    public StaticLayoutBuilderCompat setIncludePad(boolean includePad) {
        this.includePad = includePad;
        return this;
    }

    /**
     * On API 23 and up this sets the direction of every build; below it, it only counts until the
     * constructor is first resolved.
     */
    public StaticLayoutBuilderCompat setIsRtl(boolean isRtl) {
        this.isRtl = isRtl;
        return this;
    }

    /**
     * The additive spacing comes first and the multiplier second, in the same order
     * StaticLayout.Builder.setLineSpacing takes them.
     */
    public StaticLayoutBuilderCompat setLineSpacing(float spacingAdd, float spacingMulti) {
        this.lineSpacingAdd = spacingAdd;
        this.lineSpacingMultiplier = spacingMulti;
        return this;
    }

    /**
     * A value of 1 makes build() ellipsize the text first and, with setIsRtl(true), align it
     * opposite; values above 1 enable hyphenation.
     */
    public StaticLayoutBuilderCompat setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        return this;
    }

    public StaticLayoutBuilderCompat setStaticLayoutBuilderConfigurer(
            StaticLayoutBuilderConfigurer configurer) {
        this.staticLayoutBuilderConfigurer = configurer;
        return this;
    }
}
