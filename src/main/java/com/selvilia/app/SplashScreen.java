/*
 * Shows a splash layout, then opens MainActivity from a background thread that a touch can wake
 * early. The thread waits on its own monitor for splashDelay ms, and onTouchEvent notifies that
 * same object to end the wait. The thread then finishes the splash, starts MainActivity and sleeps
 * splashDelay ms before ending.
 */
package com.selvilia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

public class SplashScreen extends Activity {
    /**
     * Milliseconds used both for the wait before MainActivity opens and for the sleep after it.
     */
    protected int splashDelay = 2000;
    private Thread splashThread;

    // Waits for the delay (or a touch) and then opens the main screen, unless the splash was closed meanwhile.
    class SplashThread extends Thread {
        SplashThread() {
        }

        public void run() {
            try {
                synchronized (this) {
                    // Waits on this thread object, the same monitor onTouchEvent locks, so a
                    // notifyAll there ends the wait early.
                    wait(SplashScreen.this.splashDelay);
                }
            } catch (InterruptedException e) {
                // An interrupted wait still opens MainActivity, here without the isFinishing
                // check.
                SplashScreen.this.finish();
                Intent intent = new Intent();
                intent.setClass(SplashScreen.this, MainActivity.class);
                SplashScreen.this.startActivity(intent);
                try {
                    Thread.sleep(SplashScreen.this.splashDelay);
                } catch (InterruptedException sleepInterrupted) {
                    sleepInterrupted.printStackTrace();
                }
                return;
            } catch (Throwable th) {
                SplashScreen.this.finish();
                Intent mainIntent = new Intent();
                mainIntent.setClass(SplashScreen.this, MainActivity.class);
                SplashScreen.this.startActivity(mainIntent);
                try {
                    Thread.sleep(SplashScreen.this.splashDelay);
                } catch (InterruptedException sleepInterrupted) {
                    sleepInterrupted.printStackTrace();
                }
                throw th;
            }
            if (SplashScreen.this.isFinishing()) {
                return;
            }
            SplashScreen.this.finish();
            Intent mainIntent2 = new Intent();
            mainIntent2.setClass(SplashScreen.this, MainActivity.class);
            SplashScreen.this.startActivity(mainIntent2);
            try {
                Thread.sleep(SplashScreen.this.splashDelay);
            } catch (InterruptedException sleepInterrupted) {
                sleepInterrupted.printStackTrace();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splashscreen);
        this.splashThread = new SplashThread();
        this.splashThread.start();
    }

    /**
     * A touch-down wakes the splash thread so MainActivity opens without the full delay. Every
     * event is reported as handled.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            synchronized (this.splashThread) {
                this.splashThread.notifyAll();
            }
        }
        return true;
    }
}
