/*
 * Walks the owned-purchases list and checks each data string against the signature at the same
 * index. It parses the verified ones and records VIP for each valid subscription, formatting its
 * expiry as yyyy-MM-dd. A null result, a null list, or no valid subscription ends with VIP
 * cleared.
 */
package app.sudoku.core.billing.iap;

import android.util.Log;

import base.pay.BillingSignatureUtil;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * Records the owned-purchases answer into the given state the way PurchaseActivity does: only a
 * subscription whose signature matches the app's key and that is still valid makes it VIP.
 */
public class PurchaseSuccessListener implements OnSuccessListener<OwnedPurchasesResult> {
    // 应用公钥，与PurchaseActivity中的相同
    public static final String PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAounoPRhCNXxeOVCdYL7eRRvCTTUKYnuDtGhwx0d6Z/L63PlW+/Zb3mhn0BwK84lnZV0d5yjh4F6NlfU2iYjQd2U8HYdKPyIWY2Rzmzm5mXKWtifK9y26BXVveufX6dKUvr8/BNKcBdZQD3vavQCkQoibWBHrH/v7fzV1M7eaUoe4ICFqLiYq7eu/sb90huHqfwVue6O0xeI97HmJU8b+I9teT5xqizP7hAPWiEPtJHnSHL7Pbw/qkfM1A7cczuN5IFPfqzboYuIcg8HnKyuTMgoBx+NZMWv5mcUogL/TSruLHpR9MrSNl5cZle2xbAbLPeLlhUUg6uuXXq4A64he+l+XNdB8JxVTH01obaVP7/kIFi3cimyEq23/R/JyeFl9gkbCAcKA6sLKCVkmSZTI7Xz9ZP3dEZskQ5sFLl9r+V6j0XNAY5WhynCxZ75m9aTmJKWVB/alVxhccEcMZ9ARE6r7yOTtzGv1o/MSawqOULkOdCi5FQfSup7KeXR+fcejAgMBAAE=";

    public PurchaseState state;

    public PurchaseSuccessListener(PurchaseState state) {
        this.state = state;
    }

    @Override
    public void onSuccess(OwnedPurchasesResult result) {
        boolean ownedVIP = false;
        // When the result or its data list is null, errorCode keeps its earlier value.
        if (result != null && result.getInAppPurchaseDataList() != null) {
            // 华为账号已登录
            state.errorCode = 0;
            List<String> dataList = result.getInAppPurchaseDataList();
            for (int i = 0; i < dataList.size(); i++) {
                String data = dataList.get(i);
                // The signature list is read at the same index, so it must be at least as long as
                // the data list.
                if (BillingSignatureUtil.verifySignature(data, result.getInAppSignature().get(i), PUBLIC_KEY)) {
                    try {
                        InAppPurchaseData bean = new InAppPurchaseData(data);
                        // Each valid subscription overwrites the one before, so the last valid
                        // entry in the list sets the name, date and purchaseInfo.
                        if (bean.isSubValid()) {
                            // getExpirationDate is in milliseconds, as Date expects. It is
                            // formatted in the device's default time zone.
                            String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(bean.getExpirationDate()));
                            state.updateVipState(true, date, bean.getProductName());
                            state.purchaseInfo = data;
                            ownedVIP = true;
                        }
                    } catch (JSONException e) {
                        Log.e("PurchaseSuccessListener", "###### " + e.getMessage());
                    }
                }
            }
        }
        // Runs after the loop, so VIP is cleared only when no entry qualified.
        if (!ownedVIP) {
            state.updateVipState(false, "", "");
        }
    }
}
