// Stand-in for Huawei's com.huawei.hms.support.api.client.Status (HMS is not available here). The
// real service resolves a status by opening its own page (login or payment); no such page exists
// here, so startResolutionForResult always fails.
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.IntentSender;

public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean hasResolution() {
        // Always true here; Huawei's Status is true only when it carries a resolution.
        return true;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("stand-in: the Huawei service page cannot be opened here");
    }
}
