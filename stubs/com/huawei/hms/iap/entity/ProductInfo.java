// Stand-in for Huawei's com.huawei.hms.iap.entity.ProductInfo (HMS is not available here): a
// product on sale (status 0) named by its id, with a placeholder price.
package com.huawei.hms.iap.entity;

public class ProductInfo {
    private final String productId;

    public ProductInfo(String productId) {
        this.productId = productId;
    }

    public int getStatus() {
        return 0;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productId;
    }

    public String getPrice() {
        return "¥--";
    }
}
