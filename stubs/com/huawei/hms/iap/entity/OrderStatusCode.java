// Stand-in for Huawei's com.huawei.hms.iap.entity.OrderStatusCode (HMS is not available here).
package com.huawei.hms.iap.entity;

/**
 * Huawei's real class defines more codes, such as ORDER_STATE_FAILED.
 */
public class OrderStatusCode {
    public static final int ORDER_STATE_SUCCESS = 0;
    public static final int ORDER_STATE_CANCEL = 60000;
    public static final int ORDER_STATE_PARAM_ERROR = 60001;
    public static final int ORDER_STATE_NET_ERROR = 60005;
    public static final int ORDER_VR_UNINSTALL_ERROR = 60020;
    public static final int ORDER_HWID_NOT_LOGIN = 60050;
    public static final int ORDER_PRODUCT_OWNED = 60051;
    public static final int ORDER_PRODUCT_NOT_OWNED = 60052;
    public static final int ORDER_ACCOUNT_AREA_NOT_SUPPORTED = 60054;
    public static final int ORDER_NOT_ACCEPT_AGREEMENT = 60055;
}
