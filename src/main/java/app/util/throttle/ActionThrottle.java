/*
 * Debounces repeated actions with two process-wide static fields, the last accepted time and key,
 * which all callers share.
 */
package app.util.throttle;

import android.annotation.SuppressLint;

@SuppressLint("SimpleDateFormat")
public class ActionThrottle {

    // 上次动作发生的时间
    public static long lastTime;
    // 上次发生的动作的键值（特定的键值才会发生的动作）
    public static int lastKey = -1;

    // ###################################################################################
    // ################## 防止监听器短时间内多次触发 | begins
    /**
     * 防止快速触发<br/>
     * 标识为-1时不区分动作类型；否则标识不同则<i>强制触发</i>，标识相同则与上次事件比较时间
     *
     * @param _tag           动作类型的标识，-1表示不区分动作类型
     * @param intervalMillis 时间间隔，单位毫秒
     * @return 按动间隔小于intervalMillis时间，返回true
     */
    public static boolean isThrottled(int _tag, long intervalMillis) {
        long time = System.currentTimeMillis();
        long timeDelta = time - lastTime;
        // Example with interval 500: tag 5 at t=1000 is accepted and stored, tag 5 at t=1300 is
        // throttled, and tag 7 at t=1300 is accepted and resets the time.
        if (_tag == -1) {
            // 如果不需要区分操作类型
            if (0 < lastTime && timeDelta < intervalMillis)
                return true;
            // Tag -1 updates only the time and leaves lastKey alone, so a following call with the
            // earlier key is measured from this call.
            lastTime = time;
        } else if (lastKey == _tag && 0 < lastTime && timeDelta < intervalMillis) {
            // 如果两次的动作类型相同且间隔过短
            return true;
        } else {
            // 如果没有over time，或不同类型动作，仍然需要记录本次点击的时间
            lastTime = time;
            lastKey = _tag;
        }
        return false;
    }
    // ################## 防止监听器短时间内多次触发 | end
    // ###################################################################################


}
