// Stand-in for Huawei's com.huawei.hms.iap.IapApiException (HMS is not available here): the same
// status-carrying exception as the paytask one.
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

public class IapApiException extends com.huawei.hms.support.api.paytask.IapApiException {
    public IapApiException(Status status) {
        super(status);
    }
}
