// Stand-in for Huawei's com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack (the AppGallery
// update service is not available here; see com.huawei.hms.jos.JosApps).
package com.huawei.updatesdk.service.otaupdate;

import android.content.Intent;

public interface CheckUpdateCallBack {
    void onUpdateInfo(Intent intent);

    void onMarketInstallInfo(Intent intent);

    void onMarketStoreError(int responseCode);

    void onUpdateStoreError(int responseCode);
}
