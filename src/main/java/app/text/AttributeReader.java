/*
 * Static helpers that TextAppearance uses to read its styled attributes. A referenced colour list
 * or drawable goes through AppCompatResources, and getTextAppearance builds a nested
 * TextAppearance only from a nonzero resource id.
 */
package app.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Reads themed attributes. A resource reference is loaded through AppCompatResources first; otherwise
 * the TypedArray's own value is used.
 */
public class AttributeReader
{
    public static ColorStateList getColorStateList(Context context, TypedArray a, int index)
    {
        if (a.hasValue(index))
        {
            // A literal value such as a colour gives id 0 here and falls through to the
            // TypedArray's own value.
            int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0)
            {
                ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
                if (value != null)
                    return value;
            }
        }
        // Also reached when the attribute is absent, in which case the TypedArray returns null.
        return a.getColorStateList(index);
    }

    public static Drawable getDrawable(Context context, TypedArray a, int index)
    {
        if (a.hasValue(index))
        {
            int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0)
            {
                Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
                if (drawable != null)
                    return drawable;
            }
        }
        return a.getDrawable(index);
    }

    /**
     * Returns preferredIndex when it holds a value, and otherwise fallbackIndex, even if that one
     * is empty too.
     */
    static int getFirstDefinedIndex(TypedArray a, int preferredIndex, int fallbackIndex)
    {
        if (a.hasValue(preferredIndex))
            return preferredIndex;
        return fallbackIndex;
    }

    public static TextAppearance getTextAppearance(Context context, TypedArray a, int index)
    {
        if (a.hasValue(index))
        {
            int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0)
            {
                return new TextAppearance(context, resourceId);
            }
        }
        // Null when the attribute is absent or is not a reference.
        return null;
    }
}
