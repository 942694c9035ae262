// Stand-in for Huawei's com.huawei.hms.iap.entity.IsSandboxActivatedResult (HMS is not available
// here): the sandbox is not active.
package com.huawei.hms.iap.entity;

public class IsSandboxActivatedResult {
    public boolean getIsSandboxUser() {
        return false;
    }
}
