// Stand-in for Huawei's com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo (the AppGallery
// update service is not available here): the newer version's details, which the stand-in update
// check never reports.
package com.huawei.updatesdk.service.appmgr.bean;

import java.io.Serializable;

public class ApkUpgradeInfo implements Serializable {
}
