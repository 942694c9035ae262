/*
 * Mutable public fields reached through INSTANCE. The billing listeners write the VIP fields, and
 * the purchase screen brackets a purchase with requestPurchase and saveState.
 */
package app.sudoku.core.billing.iap;

/**
 * The app's purchase state for this run: the free-use counters kept while unpurchased, the VIP
 * state found by the owned-purchases queries, and whether a purchase is under way.
 */
public class PurchaseState {
    /**
     * One shared instance for the whole run. Its fields are public and are written directly by the
     * listeners.
     */
    public static final PurchaseState INSTANCE = new PurchaseState();

    // 是否已购买（随VIP状态）
    public boolean purchased = false;
    /**
     * Raw purchase data of the last valid subscription, set by PurchaseSuccessListener.
     * updateVipState does not clear it.
     */
    public String purchaseInfo = "";

    // 未购买时的使用次数
    public long solveCount = 0;
    public long cameraCount = 0;
    public long hintCount = 0;

    /**
     * 0: the purchase screen may be opened; 1: a purchase is under way, from requestPurchase until
     * saveState on leaving the purchase screen.
     */
    public int status = 0;
    // Last error of the owned-purchases query; 60050 means the Huawei account is not logged in.
    public int errorCode = 0;

    // 会员状态
    public boolean isVip = false;
    public String vipName = "";
    public String expireDate = "";

    public void requestPurchase() {
        status = 1;
    }

    public void saveState() {
        status = 0;
    }

    /**
     * @param expireDate  "yyyy-MM-dd", or "" when not VIP
     * @param productName the subscription's name, or "" when not VIP
     */
    public void updateVipState(boolean vip, String expireDate, String productName) {
        // purchased always follows isVip, so clearing VIP also clears purchased.
        this.isVip = vip;
        this.purchased = vip;
        this.expireDate = expireDate;
        this.vipName = productName;
    }
}
