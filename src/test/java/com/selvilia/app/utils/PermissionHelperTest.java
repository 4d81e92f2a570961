/*
 * Tests the geolocation prompt that a page raises. With ACCESS_FINE_LOCATION already granted, the
 * callback allows the origin at once and nothing is asked. Without it, fine and coarse location
 * are requested under code 13, and the origin is allowed only once the activity receives the
 * grant. JUnit makes a new instance for each test, so each test gets a fresh allowed list.
 */
package com.selvilia.app.utils;

import static com.selvilia.app.MainActivityTest.HOME;
import static com.selvilia.app.MainActivityTest.chrome;
import static com.selvilia.app.MainActivityTest.launch;
import static com.selvilia.app.MainActivityTest.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;

import com.selvilia.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    final List<String> allowed = new ArrayList<>();
    /**
     * Records only allowed origins; the retain flag is ignored.
     */
    final GeolocationPermissions.Callback callback = (origin, allow, retain) -> {
        if (allow) {
            allowed.add(origin);
        }
    };

    @Test
    public void promptIsAllowedAtOnceWhereThePermissionIsHeld() {
        // Granted before launch, so the permission check sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch(null);
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), HOME);
        chrome(activity).onGeolocationPermissionsShowPrompt(HOME, callback);
        assertEquals(List.of(HOME), allowed);
        // Null means that no permission request was made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void withoutThePermissionItIsAskedAndTheAnswerAllowsThePrompt() {
        MainActivity activity = launch(null);
        chrome(activity).onGeolocationPermissionsShowPrompt(HOME, callback);
        // Nothing is allowed while the answer is pending.
        assertTrue(allowed.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 13 is PermissionHelper.LOCATION_REQUEST.
        assertEquals(13, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);
        // Delivering both grants under code 13 is what lets the waiting prompt allow HOME.
        activity.onRequestPermissionsResult(13, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(HOME), allowed);
    }
}
