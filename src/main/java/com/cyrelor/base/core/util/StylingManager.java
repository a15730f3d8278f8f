/*
 * Loads the app's regular and bold typefaces into static fields and wraps text in spans that draw
 * with them. initialize must run before styleBold or styleRegular, because the constructor it
 * calls fills the fields and spans; until then the spans are null. Each typeface comes from the
 * configured font name when one is set; otherwise it comes from a bundled asset or the platform
 * default. If loading throws, a warning is logged and only the fields loaded before the failure
 * are set.
 */
package com.cyrelor.base.core.util;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.Log;

import com.cyrelor.base.Application;

public class StylingManager {
    public static Typeface boldTypeface;
    public static Typeface defaultRegularTypeface;
    public static Typeface defaultBoldTypeface;
    public static Typeface regularTypeface;
    /**
     * One shared span instance is attached to every string styled with it.
     */
    private static TypefaceSpan boldSpan;
    private static TypefaceSpan regularSpan;

    private StylingManager(Application application) {
        String regularTypefaceName = Application.properties.getRegularFontName();
        String boldTypefaceName = Application.properties.getBoldFontName();
        String defaultRegularTypefaceName = Application.properties.getDefaultRegularFontName();
        String defaultBoldTypefaceName = Application.properties.getDefaultBoldFontName();

        AssetManager assets = application.getResources().getAssets();
        try {
            // Without a configured name, the regular and bold faces fall back to bundled .ttf
            // assets, and the default faces use the platform default for their style.
            regularTypeface = loadTypeface(assets, "americantypewriter-medium-webfont.ttf", regularTypefaceName, Typeface.NORMAL);
            regularSpan = new TypefaceSpan(regularTypeface);

            boldTypeface = loadTypeface(assets, "americantypewriter-bold-webfont.ttf", boldTypefaceName, Typeface.BOLD);
            boldSpan = new TypefaceSpan(boldTypeface);

            defaultRegularTypeface = loadTypeface(assets, "default", defaultRegularTypefaceName, Typeface.NORMAL);
            new TypefaceSpan(defaultRegularTypeface);

            defaultBoldTypeface = loadTypeface(assets, "default", defaultBoldTypefaceName, Typeface.BOLD);
            new TypefaceSpan(defaultBoldTypeface);
        } catch (Exception e) {
            Log.w("StylingManager", "failed to load fonts", e);
        }
    }

    public static synchronized void initialize(Application application) {
        new StylingManager(application);
    }

    public static SpannableString styleBold(CharSequence text) {
        SpannableString spannable = new SpannableString(text);
        // The span covers the whole text; EXCLUSIVE_EXCLUSIVE keeps text inserted later at either
        // edge unstyled.
        spannable.setSpan(boldSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static SpannableString styleRegular(CharSequence text) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(regularSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    private Typeface loadTypeface(AssetManager assets, String defaultName, String fontName, int style) {
        if (fontName == null) {
            // A configured fontName wins and is resolved as a family name; otherwise "default", in
            // any case, selects the platform style and any other value is an asset path.
            return defaultName.equalsIgnoreCase("default") ? Typeface.defaultFromStyle(style)
                    : Typeface.createFromAsset(assets, defaultName);
        } else {
            return Typeface.create(fontName, style);
        }
    }

    private static final class TypefaceSpan extends MetricAffectingSpan {

        private final Typeface typeface;

        public TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateMeasureState(TextPaint p) {
            // Measure and draw both get the typeface, so the measured width matches what is drawn.
            p.setTypeface(typeface);
            p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTypeface(typeface);
            tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
