/*
 * Taps the full-screen content twice and checks the controls, the action bar and the full-screen
 * system flag after each tap. Where a change only happens after a delay, the main looper's clock
 * is moved on by 300 ms before checking.
 */
package com.prilavel.shudu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The full-screen screen: tapping the content hides the controls, action bar and system bars; tapping again
 * brings them back.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    @Test
    public void tappingTheContentTogglesTheControls() {
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        View content = activity.findViewById(R.id.fullscreen_content);
        View controls = activity.findViewById(R.id.fullscreen_content_controls);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());

        content.performClick();
        // The controls and the action bar go at once; the full-screen flag is set only after the
        // delay.
        assertEquals(View.GONE, controls.getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        idle(300);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        content.performClick();
        // Right after the second tap the controls are still hidden; they appear only once the
        // delay has passed.
        assertEquals(View.GONE, controls.getVisibility());
        idle(300);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(0, content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    static void idle(long millis) {
        // idleFor moves Robolectric's paused clock forward and runs the delayed messages that come
        // due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
