package com.selvilia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Robolectric stands in for the device. It creates the application, then the launcher
 * activity SplashScreen, whose own thread asks for the next activity; that one is run and the main screen printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Null if the splash starts nothing within 10 seconds, which makes the next line throw.
        Intent next = SplashScreenTest.awaitNextActivity(splash, false, 10_000);
        // Builds whatever class the splash named, passing its intent so that activity sees the
        // same extras.
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        System.out.println("Application: " + main.getApplication().getClass().getName());
        System.out.println("Activity: " + main.getClass().getName());
        // Prints the URL last loaded in the main WebView.
        System.out.println("WebView loaded: " + shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        System.out.println("Bar shown: " + (main.findViewById(R.id.lin1).getVisibility() == View.VISIBLE));
    }
}
