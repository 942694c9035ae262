/*
 * Handles the answer of the sandbox check made for the purchase screen: it always logs whether the
 * user is a sandbox user, and only when that is true it also shows a short toast on that screen.
 */
package com.puzzle.app.vip.store;

import android.util.Log;
import android.widget.Toast;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.prilavel.shudu.ui.home.PurchaseActivity;

/**
 * Reports the sandbox check of the purchase screen: an active sandbox (test payments) is shown
 * there, the answer is always logged.
 */
public class SandboxSuccessListener implements OnSuccessListener<IsSandboxActivatedResult> {
    public PurchaseActivity activity;

    public SandboxSuccessListener(PurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(IsSandboxActivatedResult result) {
        Log.i("PurchaseActivity", "###### isSandboxActivated: " + result.getIsSandboxUser());
        if (result.getIsSandboxUser()) {
            // The activity passed to the constructor serves as the toast's context.
            Toast.makeText(activity, "沙盒测试环境", Toast.LENGTH_SHORT).show();
        }
    }
}
