// Stand-in for Huawei's com.huawei.hms.iap.entity.IsEnvReadyResult (HMS is not available here): no
// carrier is known.
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
    public String getCarrierId() {
        return null;
    }
}
