// Stand-in for Huawei's com.huawei.hms.iap.IapClient (HMS is not available here); Iap hands out the
// stand-in's answers.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

public interface IapClient {
    /**
     * Only the subscription type is defined here; Huawei's real PriceType also has 0 for
     * consumables and 1 for non-consumables.
     */
    interface PriceType {
        int IN_APP_SUBSCRIPTION = 2;
    }

    Task<IsEnvReadyResult> isEnvReady();

    Task<IsSandboxActivatedResult> isSandboxActivated(IsSandboxActivatedReq req);

    Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req);

    Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req);

    Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req);

    PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data);
}
