// Stand-in for Huawei's com.huawei.hms.iap.entity.IsSandboxActivatedReq (HMS is not available
// here).
package com.huawei.hms.iap.entity;

public class IsSandboxActivatedReq {
}
