/*
 * Looks up a screen's title: the index picks a simple class name from the activity_000_classes
 * array, the package name is put in front of it, and that activity's manifest label is loaded. An
 * index outside the array, or an activity the package manager does not know, falls back to the
 * application's label.
 */
package com.dranelix.laguiwanfals;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Gives the title of a screen by its index in the activity_000_classes array: the label of that
 * activity in the manifest, or the app's label when the index names none.
 */
public final class ActivityTitles {
  private ActivityTitles() {
  }

  public static String get(Context context, int index) {
    PackageManager pm = context.getPackageManager();
    String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
    if (index >= 0 && index < classNames.length) {
      try {
        ComponentName component = new ComponentName(context,
            context.getPackageName() + "." + classNames[index]);
        return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
      } catch (PackageManager.NameNotFoundException e) {
        // Falls back to the app's label.
      }
    }
    return context.getApplicationInfo().loadLabel(pm).toString();
  }
}
