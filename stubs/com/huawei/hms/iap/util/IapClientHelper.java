// Stand-in for Huawei's com.huawei.hms.iap.util.IapClientHelper (HMS is not available here): reads
// the extras "returnCode" (-1 when absent) and "carrierId" of a service page's result intent.
package com.huawei.hms.iap.util;

import android.content.Intent;

public class IapClientHelper {
    public static int parseRespCodeFromIntent(Intent data) {
        return data.getIntExtra("returnCode", -1);
    }

    public static String parseCarrierIdFromIntent(Intent data) {
        return data.getStringExtra("carrierId");
    }
}
