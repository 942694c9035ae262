/*
 * Checks the static throttle with a fixed run of calls using keys 7, 8 and -1. Its shared static
 * fields are reset first, so calls made by other tests can't change the outcome.
 */
package app.util.throttle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActionThrottleTest {

    @Test
    public void sameKeyIsThrottledOtherKeyPassesAndMinusOneIgnoresKeys() {
        ActionThrottle.lastTime = 0;
        ActionThrottle.lastKey = -1;
        assertFalse(ActionThrottle.isThrottled(7, 10_000));
        assertTrue(ActionThrottle.isThrottled(7, 10_000));
        assertFalse(ActionThrottle.isThrottled(8, 10_000));
        assertTrue(ActionThrottle.isThrottled(-1, 10_000));
        assertFalse(ActionThrottle.isThrottled(8, 0));
    }
}
