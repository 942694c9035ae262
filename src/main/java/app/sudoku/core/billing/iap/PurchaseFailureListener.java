/*
 * Acts on a failed query only when it can read an SDK status. Exceptions of other types, or other
 * status codes, are logged and change nothing.
 */
package app.sudoku.core.billing.iap;

import android.util.Log;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.support.api.client.Status;

/**
 * Records a failed owned-purchases query into the given state the way PurchaseActivity does: only
 * "not logged in" clears VIP and is kept as the error; any other failure leaves the state as it is.
 */
public class PurchaseFailureListener implements OnFailureListener {
    public PurchaseState state;

    public PurchaseFailureListener(PurchaseState state) {
        this.state = state;
    }

    @Override
    public void onFailure(Exception e) {
        Log.e("PurchaseFailureListener", "###### obtainOwnedPurchases onFailure: " + e.getMessage());
        Status status = null;
        // Two IAP exception classes from different SDK packages carry the status. Any other
        // exception leaves status null.
        if (e instanceof com.huawei.hms.support.api.paytask.IapApiException) {
            status = ((com.huawei.hms.support.api.paytask.IapApiException) e).getStatus();
        } else if (e instanceof com.huawei.hms.iap.IapApiException) {
            status = ((com.huawei.hms.iap.IapApiException) e).getStatus();
        }
        if (status != null && status.getStatusCode() == OrderStatusCode.ORDER_HWID_NOT_LOGIN) {
            state.updateVipState(false, "", "");
            state.errorCode = OrderStatusCode.ORDER_HWID_NOT_LOGIN;
        }
    }
}
