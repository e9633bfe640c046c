package com.dranelix.laguiwanfals;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad, and the ad layout stays
 * empty.
 */
public final class AdHelper {
  private AdHelper() {
  }

  public static void loadContentAd(Activity activity, ViewGroup adLayout) {
  }

  public static void onActivityRestart() {
  }
}
