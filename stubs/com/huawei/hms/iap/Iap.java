// Stand-in for Huawei's com.huawei.hms.iap.Iap (the Huawei billing service is not available here).
// Its client answers as for a user who has bought nothing: the payment environment is ready, the
// requested products are on sale (the product id as name, a placeholder price), owned purchases are
// empty, a purchase intent cannot open a payment page (its status fails to resolve), and the
// sandbox is not active. Nothing here makes the app paid. A payment page's result is read from the
// intent handed back (a test's own): int "returnCode", "inAppPurchaseData", "inAppDataSignature".
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;

public class Iap {
    public static IapClient getIapClient(Activity activity) {
        return new IapClient() {
            @Override
            public Task<IsEnvReadyResult> isEnvReady() {
                return new Task<>(new IsEnvReadyResult(), null);
            }

            @Override
            public Task<IsSandboxActivatedResult> isSandboxActivated(IsSandboxActivatedReq req) {
                return new Task<>(new IsSandboxActivatedResult(), null);
            }

            @Override
            public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
                List<ProductInfo> products = new ArrayList<>();
                for (String id : req.getProductIds()) {
                    products.add(new ProductInfo(id));
                }
                return new Task<>(new ProductInfoResult(products), null);
            }

            @Override
            public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
                return new Task<>(new OwnedPurchasesResult(), null);
            }

            @Override
            public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
                return new Task<>(new PurchaseIntentResult(new Status(OrderStatusCode.ORDER_STATE_SUCCESS)), null);
            }

            @Override
            public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
                return new PurchaseResultInfo(IapClientHelper.parseRespCodeFromIntent(data),
                        data.getStringExtra("inAppPurchaseData"), data.getStringExtra("inAppDataSignature"));
            }
        };
    }
}
