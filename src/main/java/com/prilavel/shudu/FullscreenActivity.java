package com.prilavel.shudu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * An example full-screen activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 */
public class FullscreenActivity extends AppCompatActivity {
    public View mControlsView;
    public final Handler mHandler = new Handler();

    /**
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI. This is to prevent the jarring behavior of controls going away
     * while interacting with activity UI.
     */
    public final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Each touch on the control restarts the 3000 ms countdown, so the controls stay up
            // while in use. Returning false lets the view still handle the touch as usual.
            delayedHide(3000);
            return false;
        }
    };
    /**
     * Decides which branch a content click takes. It is set true in onCreate and only hideControls
     * sets it false.
     */
    public boolean mControlsVisible;
    public View mContentView;
    @SuppressLint("InlinedApi")
    public final Runnable mHideSystemUiTask = new Runnable() {
        @Override
        public void run() {
            mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        }
    };
    public final Runnable mShowControlsTask = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            mControlsView.setVisibility(View.VISIBLE);
        }
    };
    public final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen);

        mControlsVisible = true;


        mControlsView = findViewById(R.id.fullscreen_content_controls);
        mContentView = findViewById(R.id.fullscreen_content);


        // Set up the user interaction to manually show or hide the system UI.
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mControlsVisible) {
                    hideControls();
                } else {
                    // The layout flags keep the content laid out full screen while the bars come
                    // back, so the view does not shift.
                    mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    mControlsVisible = true;
                    // Cancels any pending bar-hiding task so it cannot undo the show posted below.
                    mHandler.removeCallbacks(mHideSystemUiTask);
                    mHandler.postDelayed(mShowControlsTask, 300);
                }
            }
        });

        // Upon interacting with UI controls, delay any scheduled hide()
        // operations to prevent the jarring behavior of controls going away
        // while interacting with the UI.
        findViewById(R.id.dummy_button).setOnTouchListener(mDelayHideTouchListener);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        mHandler.removeCallbacks(mHideRunnable);
        // Removing first means only one initial hide is pending. It then fires 100 ms after
        // creation.
        mHandler.postDelayed(mHideRunnable, 100);
    }

    public final void hideControls() {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        mControlsView.setVisibility(View.GONE);
        mControlsVisible = false;

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHandler.removeCallbacks(mShowControlsTask);
        // The pending show task is removed first, so a quick show-then-hide toggle ends with the
        // bars hidden.
        mHandler.postDelayed(mHideSystemUiTask, 300);
    }

    /**
     * Schedules a call to hide() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    public void delayedHide(int delayMillis) {
        // Removing before posting means only the latest delay counts. For example, calls at 0 ms
        // and 1000 ms with 3000 hide at 4000 ms, not 3000 ms.
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.postDelayed(mHideRunnable, delayMillis);
    }
}
