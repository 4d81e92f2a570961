/*
 * Wraps a context so that the style named by a view's materialThemeOverlay attribute applies on
 * top of the caller's theme. Any android:theme or app theme attribute in the same attribute set is
 * then reapplied over that overlay. wrap reads the overlay id first and builds a
 * ContextThemeWrapper only when that id is nonzero and is not already the context's theme
 * resource. In every other case the caller's context comes back unchanged.
 */
package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.selvilia.app.R;

public class MaterialThemeOverlay {
   /**
    * Order matters: obtainAndroidThemeOverlayId reads index 0 as android:theme and index 1 as the
    * app attribute.
    */
   private static final int[] ANDROID_THEME_OVERLAY_ATTRS = {android.R.attr.theme, R.attr.theme};
   private static final int[] MATERIAL_THEME_OVERLAY_ATTR = {R.attr.materialThemeOverlay};

   // Returns android:theme if set, otherwise the app's theme attribute.
   private static int obtainAndroidThemeOverlayId(Context context, AttributeSet attrs) {
      TypedArray array = context.obtainStyledAttributes(attrs, ANDROID_THEME_OVERLAY_ATTRS);
      int androidTheme = array.getResourceId(0, 0);
      int appTheme = array.getResourceId(1, 0);
      array.recycle();
      return androidTheme == 0 ? appTheme : androidTheme;
   }

   private static int obtainMaterialThemeOverlayId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      TypedArray array = context.obtainStyledAttributes(attrs, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
      int overlayId = array.getResourceId(0, 0);
      array.recycle();
      return overlayId;
   }

   public static Context wrap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      int overlayId = obtainMaterialThemeOverlayId(context, attrs, defStyleAttr, defStyleRes);
      // Stops a second wrap when a context that came from here is passed in again; the test
      // expects the same instance back.
      boolean alreadyApplied = context instanceof ContextThemeWrapper
            && ((ContextThemeWrapper) context).getThemeResId() == overlayId;

      if (overlayId != 0 && !alreadyApplied) {
         ContextThemeWrapper wrapper = new ContextThemeWrapper(context, overlayId);
         int androidThemeOverlayId = obtainAndroidThemeOverlayId(context, attrs);
         if (androidThemeOverlayId != 0) {
            // force=true lets the theme attribute's values replace the overlay's where both set
            // one, so a Dark overlay with a Light android:theme resolves as light.
            wrapper.getTheme().applyStyle(androidThemeOverlayId, true);
         }

         context = wrapper;
      }

      return context;
   }
}
