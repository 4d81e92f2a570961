package a.a.n;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

/** The context wrapper that applies a theme overlay (see com.google.android.material.theme.a.a_2). */
public class d extends ContextThemeWrapper {
   public d(Context base, int themeResId) {
      super(base, themeResId);
   }

   // The overlay's theme id.
   public int a() {
      return getThemeResId();
   }
}
