/*
 * Reads a text appearance style once into final fields and applies it to a TextPaint: typeface,
 * fake bold or italic, size, colour and shadow. Typeface loading is cached in font and fontLoaded.
 * getFont loads the family resource synchronously and fetchFont loads it asynchronously through a
 * callback. Both fall back to updateTypeface, which builds a face from the family name or the
 * typeface code. updateDrawState runs updateMeasureState first, and FontFlags steers that method
 * between the synchronous and asynchronous paths.
 */
package app.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import androidx.appcompat.R;

public class TextAppearance
{

    /**
     * In pixels, as returned by getDimension; 0 when unset.
     */
    public final float textSize;

    public final ColorStateList textColor;

    public final ColorStateList textColorHint;

    public final ColorStateList textColorLink;

    /**
     * Typeface style bits, NORMAL when unset; applyToPaint combines them with the loaded face.
     */
    public final int textStyle;

    // 1 = sans serif, 2 = serif, 3 = monospace
    public final int typeface;

    public final String fontFamily;

    /**
     * 0 when the family attribute is not a resource reference.
     */
    private final int fontFamilyResId;

    public final boolean textAllCaps;

    public final ColorStateList shadowColor;

    public final float shadowDx;

    public final float shadowDy;

    public final float shadowRadius;

    private Typeface font;
    /**
     * Set once a load attempt has completed; after that, getFont and fetchFont reuse the cached
     * font without loading again.
     */
    private boolean fontLoaded = false;

    public TextAppearance(Context context, int id)
    {
        TypedArray a = context.obtainStyledAttributes(id, R.styleable.TextAppearance);
        textSize = a.getDimension(R.styleable.TextAppearance_android_textSize, 0);
        textColor = AttributeReader.getColorStateList(context, a, R.styleable.TextAppearance_android_textColor);
        textColorHint = AttributeReader.getColorStateList(context, a, R.styleable.TextAppearance_android_textColorHint);
        textColorLink = AttributeReader.getColorStateList(context, a, R.styleable.TextAppearance_android_textColorLink);
        textStyle = a.getInt(R.styleable.TextAppearance_android_textStyle, Typeface.NORMAL);
        typeface = a.getInt(R.styleable.TextAppearance_android_typeface, 1);

        // The AppCompat fontFamily attribute wins over android:fontFamily when both are set.
        int fontFamilyIndex = AttributeReader.getFirstDefinedIndex(a,
                R.styleable.TextAppearance_fontFamily, R.styleable.TextAppearance_android_fontFamily);
        fontFamilyResId = a.getResourceId(fontFamilyIndex, 0);
        fontFamily = a.getString(fontFamilyIndex);

        textAllCaps = a.getBoolean(R.styleable.TextAppearance_textAllCaps, false);
        shadowColor = AttributeReader.getColorStateList(context, a, R.styleable.TextAppearance_android_shadowColor);
        shadowDx = a.getFloat(R.styleable.TextAppearance_android_shadowDx, 0);
        shadowDy = a.getFloat(R.styleable.TextAppearance_android_shadowDy, 0);
        shadowRadius = a.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0);
        a.recycle();
    }

    private void updateTypeface()
    {
        // A face already set is kept; only a null font is rebuilt, first from the family name.
        if (font == null && fontFamily != null)
            font = Typeface.create(fontFamily, textStyle);

        if (font == null)
        {
            switch (typeface)
            {
                case 1:
                    font = Typeface.SANS_SERIF;
                    break;
                case 2:
                    font = Typeface.SERIF;
                    break;
                case 3:
                    font = Typeface.MONOSPACE;
                    break;
                default:
                    font = Typeface.DEFAULT;
                    break;
            }
            if (font != null)
                font = Typeface.create(font, textStyle);
        }
    }

    public Typeface getFont(Context context)
    {
        if (fontLoaded)
            return font;
        // A restricted context skips the resource load and goes straight to the fallback.
        if (!context.isRestricted())
        {
            try
            {
                // A failed lookup is caught before font is assigned, so updateTypeface then fills
                // in the fallback if font is still null.
                font = ResourcesCompat.getFont(context, fontFamilyResId);
                if (font != null)
                    font = Typeface.create(font, textStyle);
            }
            catch (UnsupportedOperationException | Resources.NotFoundException e)
            {
                // ignored
            }
            catch (Exception e)
            {
                Log.d("TextAppearance", "Error loading font " + fontFamily, e);
            }
        }
        // Fills in only when no face was loaded, so a loaded font wins.
        updateTypeface();
        fontLoaded = true;
        return font;
    }

    public void fetchFont(Context context, final TextPaint paint, final ResourcesCompat.FontCallback callback)
    {
        if (fontLoaded)
        {
            applyToPaint(paint, font);
            return;
        }
        // Sets the fallback face before the request, so callers have one while the font is
        // pending.
        updateTypeface();
        if (context.isRestricted())
        {
            fontLoaded = true;
            applyToPaint(paint, font);
            return;
        }
        try
        {
            // An exception thrown here leaves fontLoaded false, so a later call tries the load
            // again.
            ResourcesCompat.getFont(context, fontFamilyResId,
                    new ResourcesCompat.FontCallback()
                    {
                        @Override
                        public void onFontRetrieved(Typeface typeface)
                        {
                            // The cached font gets textStyle applied, while the paint gets the
                            // retrieved face and applyToPaint fakes the missing style bits.
                            font = Typeface.create(typeface, textStyle);
                            applyToPaint(paint, typeface);
                            fontLoaded = true;
                            callback.onFontRetrieved(typeface);
                        }

                        @Override
                        public void onFontRetrievalFailed(int reason)
                        {
                            // On failure, the fallback from updateTypeface stays as the cached
                            // font.
                            updateTypeface();
                            fontLoaded = true;
                            callback.onFontRetrievalFailed(reason);
                        }
                    }, null);
        }
        catch (UnsupportedOperationException | Resources.NotFoundException e)
        {
            // ignored
        }
        catch (Exception e)
        {
            Log.d("TextAppearance", "Error loading font " + fontFamily, e);
        }
    }

    public void updateDrawState(Context context, TextPaint normalTextPaint, ResourcesCompat.FontCallback callback)
    {
        updateMeasureState(context, normalTextPaint, callback);
        // Uses the colour for the paint's current drawable state, or black when no colour list was
        // set.
        normalTextPaint.setColor(textColor != null ? textColor.getColorForState(normalTextPaint.drawableState, textColor.getDefaultColor()) : Color.BLACK);
        normalTextPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy,
                shadowColor != null ? shadowColor.getColorForState(normalTextPaint.drawableState,
                        shadowColor.getDefaultColor()) : Color.TRANSPARENT);
    }

    public void updateMeasureState(Context context, TextPaint textPaint, ResourcesCompat.FontCallback callback)
    {
        // FontFlags selects the synchronous load; otherwise fetchFont may answer later through the
        // callback.
        if (FontFlags.isEnabled())
        {
            applyToPaint(textPaint, getFont(context));
        }
        else
        {
            fetchFont(context, textPaint, callback);
            // While the load is pending, or after it threw, fetchFont has not set the paint, so
            // the current fallback face goes on it now.
            if (!fontLoaded)
                applyToPaint(textPaint, font);
        }
    }

    public void applyToPaint(TextPaint tp, Typeface typeface)
    {
        tp.setTypeface(typeface);
        // Style bits the face lacks are faked: textStyle BOLD|ITALIC (3) on a BOLD face (1) gives
        // 3 & ~1 = 2, so only the italic skew applies.
        int fake = textStyle & ~typeface.getStyle();
        tp.setFakeBoldText((fake & Typeface.BOLD) != 0);
        tp.setTextSkewX((fake & Typeface.ITALIC) != 0 ? -0.25f : 0);
        tp.setTextSize(textSize);
    }
}
