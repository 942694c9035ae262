// Stand-in for Huawei's com.huawei.hms.iap.entity.OwnedPurchasesReq (HMS is not available here).
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {
    private int priceType;

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
