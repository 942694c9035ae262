// Stand-in for Huawei's com.huawei.hms.jos.JosApps (the Huawei app services and the AppGallery
// update service are not available here). init() does nothing; the update check answers that this
// is the newest version: onUpdateInfo gets an intent without "updatesdk_update_info", delivered on
// the main thread after the current message.
package com.huawei.hms.jos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class JosApps {
    public static JosAppsClient getJosAppsClient(Activity activity) {
        return new JosAppsClient();
    }

    public static AppUpdateClient getAppUpdateClient(Activity activity) {
        return new AppUpdateClient();
    }

    public static class JosAppsClient {
        public void init() {
        }
    }

    public static class AppUpdateClient {
        public void checkAppUpdate(Context context, CheckUpdateCallBack callBack) {
            Intent intent = new Intent();
            // This stand-in's code for "no newer version"; the callers do not read its value.
            intent.putExtra("status", 3);
            new Handler(Looper.getMainLooper()).post(() -> callBack.onUpdateInfo(intent));
        }
    }
}
