package b.a.a.a;

import com.selvilia.app.R;

/** The attribute ids that com.google.android.material.theme.a.a_2 reads. */
public final class b_2 {
   public static final int materialThemeOverlay = R.attr.materialThemeOverlay;
   public static final int theme = R.attr.theme;
}
