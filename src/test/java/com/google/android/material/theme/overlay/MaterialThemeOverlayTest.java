/*
 * Checks MaterialThemeOverlay.wrap under Robolectric with attribute sets built in code. The
 * overlay becomes the wrapper's theme resource. Wrapping an already wrapped context, or passing no
 * overlay, returns the same instance. An android:theme given beside the overlay wins. isLightTheme
 * serves as the probe for which theme took effect.
 */
package com.google.android.material.theme.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import com.selvilia.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaterialThemeOverlayTest {
    static boolean isLightTheme(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        // A new TypedValue starts with data 0, so an attribute that does not resolve reads as a
        // dark theme.
        return value.data != 0;
    }

    @Test
    public void overlayThatTheAttributesNameIsAppliedOnce() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet overlay = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.AppCompat.Dark").build();
        Context wrapped = MaterialThemeOverlay.wrap(context, overlay, 0, 0);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark, ((ContextThemeWrapper) wrapped).getThemeResId());
        assertFalse(isLightTheme(wrapped));
        // The wrapper's theme resource already equals the overlay id, so wrap returns its input.
        assertSame(wrapped, MaterialThemeOverlay.wrap(wrapped, overlay, 0, 0));
        // An empty attribute set gives overlay id 0, which skips wrapping.
        assertSame(context, MaterialThemeOverlay.wrap(context, Robolectric.buildAttributeSet().build(), 0, 0));

        AttributeSet overlayAndTheme = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.AppCompat.Dark")
                .addAttribute(android.R.attr.theme, "@style/ThemeOverlay.AppCompat.Light").build();
        // Dark comes in as the overlay, then Light is forced over it, so isLightTheme is true.
        assertTrue(isLightTheme(MaterialThemeOverlay.wrap(context, overlayAndTheme, 0, 0)));
    }
}
