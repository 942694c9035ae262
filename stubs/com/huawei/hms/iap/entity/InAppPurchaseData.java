// Stand-in for Huawei's com.huawei.hms.iap.entity.InAppPurchaseData (HMS is not available here):
// the purchase data JSON, read under the names of its getters.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {
    private final JSONObject json;

    public InAppPurchaseData(String data) throws JSONException {
        json = new JSONObject(data);
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", -1);
    }

    public boolean isSubValid() {
        return json.optBoolean("subIsValid");
    }

    public String getProductName() {
        return json.optString("productName");
    }

    public long getExpirationDate() {
        return json.optLong("expirationDate");
    }
}
