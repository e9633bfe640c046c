/*
 * Each method reads from the theme of the context it is given, so a context wrapped with wrapTheme
 * answers with that theme's values.
 */
package com.dranelix.laguiwanfals;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from a context's theme.
 */
public final class ThemeUtils {
  private ThemeUtils() {
  }

  /**
   * Returns the resource id the theme gives the attribute, or 0 when it gives none.
   */
  public static int getAttributeResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // With resolveRefs true, a chain of references is followed to its end. A literal value with no
    // resource behind it leaves resourceId at 0.
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  public static Context wrapTheme(Context context, int themeResId) {
    return new ContextThemeWrapper(context, themeResId);
  }

  public static int getPrimaryColor(Context context) {
    return getAttributeColor(context, R.attr.colorPrimary);
  }

  /**
   * The theme's secondary text color, or defaultColor when the theme has none.
   */
  public static int getSecondaryColor(Context context, int defaultColor) {
    TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
    int color = values.getColor(0, defaultColor);
    // recycle hands the array back for reuse, so the color must be read before it.
    values.recycle();
    return color;
  }

  /**
   * The color the theme gives the attribute, 0 (transparent) when it gives none.
   */
  public static int getAttributeColor(Context context, int attr) {
    TypedArray values = context.obtainStyledAttributes(new int[] {attr});
    // The default 0 is what a theme without the attribute yields.
    int color = values.getColor(0, 0);
    values.recycle();
    return color;
  }
}
