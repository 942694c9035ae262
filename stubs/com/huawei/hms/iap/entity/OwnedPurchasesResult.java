// Stand-in for Huawei's com.huawei.hms.iap.entity.OwnedPurchasesResult (HMS is not available here):
// nothing is owned.
package com.huawei.hms.iap.entity;

import java.util.ArrayList;
import java.util.List;

public class OwnedPurchasesResult {
    public List<String> getInAppPurchaseDataList() {
        return new ArrayList<>();
    }

    public List<String> getInAppSignature() {
        return new ArrayList<>();
    }
}
