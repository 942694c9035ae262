/*
 * Logs the message of a failed sandbox check made for the purchase screen and does nothing more,
 * so the failure leaves that screen's state as it was.
 */
package com.puzzle.app.vip.store;

import android.util.Log;

import com.huawei.hmf.tasks.OnFailureListener;
import com.prilavel.shudu.ui.home.PurchaseActivity;

/**
 * Reports a failed sandbox check of the purchase screen in the log; the screen works on without it.
 */
public class SandboxFailureListener implements OnFailureListener {
    public PurchaseActivity activity;

    public SandboxFailureListener(PurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        Log.e("PurchaseActivity", "###### isSandboxActivated fail: " + e.getMessage());
    }
}
