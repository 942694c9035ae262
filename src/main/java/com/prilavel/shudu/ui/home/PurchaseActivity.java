/*
 * Lets the user subscribe to a weekly, monthly or yearly VIP plan through the in-app purchase
 * client, and shows any subscription they already own. onCreate disables the purchase controls and
 * runs an environment check. When the check succeeds, loadProductInfo labels and enables the
 * buttons for products on sale, and queryOwnedPurchases verifies owned subscriptions, hides the
 * buttons and writes the expiry into the shared PurchaseState singleton. A purchase or login
 * screen is launched for a result, and onActivityResult tells the two apart by REQ_CODE_BUY and
 * REQ_CODE_LOGIN. Leaving the screen saves PurchaseState and returns RESULT_OK to the caller.
 */
package com.prilavel.shudu.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import base.pay.BillingSignatureUtil;

import com.puzzle.app.vip.store.SandboxFailureListener;
import com.puzzle.app.vip.store.SandboxSuccessListener;
import app.sudoku.core.billing.iap.PurchaseState;
import app.sudoku.core.ui.common.LicenseDialog;
import app.util.throttle.ActionThrottle;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.paytask.IapApiException;
import com.prilavel.shudu.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * 应用内支付
 *
 */
public class PurchaseActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * The button fields are assigned in onCreate and are public so the static helpers and the
     * listener callbacks can reach them through an activity reference. They are null before
     * setContentView runs.
     */
    public Button weekButton;
    public Button monthButton;
    public Button yearButton;
    /**
     * Every purchase click is refused with a toast while this box is unchecked. The box is enabled
     * and disabled together with the buttons, so it cannot be ticked while the screen is locked.
     */
    public CheckBox licenseCheckBox;
    public TextView licenseTextView;
    /**
     * onClick passes the real view id to the throttle only while this is true and then sets it to
     * false. Otherwise it passes -1. onCreate sets it back to true.
     */
    public boolean clickReady = true;

    /**
     * Used as both the throttle interval and the time before the buttons are re-enabled after a
     * purchase click, here 8000 ms, that is 8 seconds.
     */
    public long delayMillis = 8000L;  // ms

    // 包月状态 - 过期日期和产品名称
    public TextView ownedPurchaseText;
    // 登录华为账号
    public TextView loginHuaweiText;
    /**
     * Stays invisible unless the entry-time environment check fails because no account is logged
     * in. It is hidden again after a successful login.
     */
    public Button loginHuaweiButton;


    /**
     * The two request codes must differ, because onActivityResult chooses the login branch or the
     * purchase branch by comparing requestCode against them.
     */
    private static final int REQ_CODE_LOGIN = 2001;
    private static final int REQ_CODE_BUY = 6688;





    /**
     * The static wrappers take the activity explicitly so that anonymous listener classes can call
     * them with PurchaseActivity.this.
     */
    public static void disableViews(PurchaseActivity context) {
        context.disableButtons();
    }

    /**
     * Reverses disableButtons. The delayed runnable in onClick calls it 8 seconds after a purchase
     * attempt.
     */
    public static void enableButtons(PurchaseActivity context) {
        context.weekButton.setEnabled(true);
        context.monthButton.setEnabled(true);
        context.yearButton.setEnabled(true);

        context.licenseCheckBox.setEnabled(true);
        context.licenseTextView.setEnabled(true);
    }

    /**
     * Reloads product names and prices, which also decides again which buttons are enabled.
     */
    public static void refreshProducts(PurchaseActivity context) {
        context.loadProductInfo();
    }



    /**
     * Hides the purchase controls once a valid subscription is known.
     */
    public static void hideViews(PurchaseActivity context) {
        context.hideButtons();
    }

    /**
     * 按钮全部禁用
     */
    public final void disableButtons() {
        // The checkbox and the license link are disabled too, so the license cannot be accepted
        // while purchases are blocked.
        weekButton.setEnabled(false);
        monthButton.setEnabled(false);
        yearButton.setEnabled(false);

        licenseCheckBox.setEnabled(false);
        licenseTextView.setEnabled(false);
    }

    /**
     * 按钮全部隐藏
     */
    public final void hideButtons() {
        // INVISIBLE keeps the views' layout space, so the rest of the screen does not shift when
        // the controls disappear.
        weekButton.setVisibility(View.INVISIBLE);
        monthButton.setVisibility(View.INVISIBLE);
        yearButton.setVisibility(View.INVISIBLE);

        licenseCheckBox.setVisibility(View.INVISIBLE);
        licenseTextView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the results of the login screen started by checkIapEnvironment and the payment
        // screen started by purchaseProduct. Any other request code is only logged.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("PurchaseActivity", "onActivityResult. requestCode=" + requestCode + ", resultCode=" + resultCode);
        if (requestCode == REQ_CODE_LOGIN) {
            // A login result with no intent carries no return code, so it is ignored without a
            // message.
            if (data == null) {
                return;
            }
            int returnCode = IapClientHelper.parseRespCodeFromIntent(data);
            if (returnCode == OrderStatusCode.ORDER_STATE_CANCEL) {
                Toast.makeText(this, "登录被取消", Toast.LENGTH_SHORT).show();
            } else if (returnCode == OrderStatusCode.ORDER_STATE_SUCCESS) {
                Toast.makeText(this, "成功登录", Toast.LENGTH_SHORT).show();

                IapClientHelper.parseCarrierIdFromIntent(data);

                // 隐藏登录按钮
                loginHuaweiText.setVisibility(View.INVISIBLE);
                // After a successful login, the login prompt is hidden and both queries run again.
                // The earlier failed environment check left every button disabled, and
                // loadProductInfo is what re-enables them.
                loginHuaweiButton.setVisibility(View.INVISIBLE);

                // 重新加载数据
                loadProductInfo();
                queryOwnedPurchases();
            }
        }
        else if (requestCode == REQ_CODE_BUY) {
            Log.i("PurchaseActivity", "###### REQ_CODE_BUY");
            if (data == null) {
                Log.e("PurchaseActivity", "intent is null");
                return;
            }

            // The return code decides the branch. Codes that have no case fall out of the switch
            // with no message.
            PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
            switch(purchaseResultInfo.getReturnCode()) {
                case OrderStatusCode.ORDER_STATE_CANCEL:
                    // 用户取消了购买操作
                    Log.i("PurchaseActivity", "ORDER_STATE_CANCEL");
                    Toast.makeText(this, "订单被取消", Toast.LENGTH_SHORT).show();
                    // 一般业务无需处理, 故不进行后续处理
                    break;
                case OrderStatusCode.ORDER_STATE_SUCCESS:
                    // 用应用公钥验证返回的购买结果签名是否有效
                    boolean checkResult = BillingSignatureUtil.verifySignature(purchaseResultInfo.getInAppPurchaseData(),purchaseResultInfo.getInAppDataSignature(), "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAounoPRhCNXxeOVCdYL7eRRvCTTUKYnuDtGhwx0d6Z/L63PlW+/Zb3mhn0BwK84lnZV0d5yjh4F6NlfU2iYjQd2U8HYdKPyIWY2Rzmzm5mXKWtifK9y26BXVveufX6dKUvr8/BNKcBdZQD3vavQCkQoibWBHrH/v7fzV1M7eaUoe4ICFqLiYq7eu/sb90huHqfwVue6O0xeI97HmJU8b+I9teT5xqizP7hAPWiEPtJHnSHL7Pbw/qkfM1A7cczuN5IFPfqzboYuIcg8HnKyuTMgoBx+NZMWv5mcUogL/TSruLHpR9MrSNl5cZle2xbAbLPeLlhUUg6uuXXq4A64he+l+XNdB8JxVTH01obaVP7/kIFi3cimyEq23/R/JyeFl9gkbCAcKA6sLKCVkmSZTI7Xz9ZP3dEZskQ5sFLl9r+V6j0XNAY5WhynCxZ75m9aTmJKWVB/alVxhccEcMZ9ARE6r7yOTtzGv1o/MSawqOULkOdCi5FQfSup7KeXR+fcejAgMBAAE=");
                    if (checkResult) {
                        // 从支付结果中获取inAppPurchaseData
                        // 验签成功后根据支付结果解析商品信息然后显示会员状态
                        String inAppPurchaseData = purchaseResultInfo.getInAppPurchaseData();

                        Toast.makeText(this, "购买VIP成功完成", Toast.LENGTH_SHORT).show();
                        // The buttons are hidden before the JSON is parsed. If parsing throws,
                        // they stay hidden but showOwnedPurchase never runs, so neither the expiry
                        // text nor PurchaseState is updated here.
                        PurchaseActivity.hideViews(this);
                        try {
                            InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);
                            // 显示包月状态
                            this.showOwnedPurchase(inAppPurchaseDataBean);
                        } catch (JSONException e) {
                            Log.e("PurchaseActivity", "deliverProduct parse inAppPurchaseData exception: " + e.getMessage());
                        }
                    } else {
                        // The payment reported success but verification failed. A long toast shows
                        // the tag, and nothing is hidden or saved.
                        Log.e("PurchaseActivity", "###### pay_success_but_signfail");
                        Toast.makeText(this, "购买异常：pay_success_but_signfail", Toast.LENGTH_LONG).show();
                    }

                    break;
                case OrderStatusCode.ORDER_HWID_NOT_LOGIN:
                    Toast.makeText(this, "未登录华为账号", Toast.LENGTH_SHORT).show();
                    break;
                case OrderStatusCode.ORDER_ACCOUNT_AREA_NOT_SUPPORTED:
                    // 用户关联的运营商所在地不在iap服务覆盖的国家/地区内
                    Toast.makeText(this, "ORDER_ACCOUNT_AREA_NOT_SUPPORTED", Toast.LENGTH_SHORT).show();
                    break;
                case OrderStatusCode.ORDER_PRODUCT_OWNED:
                    // 此商品已经拥有
                    Toast.makeText(this, "已经订阅过该VIP！", Toast.LENGTH_LONG).show();
                    // Already owned: the buttons are hidden but the expiry text is left as it was.
                    // queryOwnedPurchases is what fills that text.
                    this.hideButtons();
                    break;
                case OrderStatusCode.ORDER_STATE_PARAM_ERROR:
                    Toast.makeText(this, "ORDER_STATE_PARAM_ERROR", Toast.LENGTH_SHORT).show();
                    break;
                case OrderStatusCode.ORDER_STATE_NET_ERROR:
                    Toast.makeText(this, "ORDER_STATE_NET_ERROR", Toast.LENGTH_SHORT).show();
                    break;
                case OrderStatusCode.ORDER_PRODUCT_NOT_OWNED:
                    // 非消耗品未获得权益信息
                    Toast.makeText(this, "ORDER_PRODUCT_NOT_OWNED", Toast.LENGTH_SHORT).show();
                    break;
                case OrderStatusCode.ORDER_VR_UNINSTALL_ERROR:
                    // 没安装华为vr服务
                    Toast.makeText(this, "ORDER_VR_UNINSTALL_ERROR", Toast.LENGTH_SHORT).show();
                    break;
                case OrderStatusCode.ORDER_NOT_ACCEPT_AGREEMENT:
                    // 用户操作未同意协议
                    Toast.makeText(this, "未同意协议", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // 记录购买状态
        PurchaseState.INSTANCE.saveState();

        // PurchaseState.saveState runs before the result is set, so the caller's onActivityResult
        // sees the saved state.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("buy", "yes");
        intent.putExtras(bundle);
        this.setResult(Activity.RESULT_OK, intent);

        Log.d("PurchaseActivity", "###### PurchaseActivity.onBackPressed()");
        finish();
    }

    @Override
    public void onClick(View view) {
        // viewId is -1 unless clickReady was still true. The throttle checks use viewId, while the
        // branch choice uses the real view id.
        int viewId = -1;
        if (clickReady) {
            clickReady = false;
            viewId = view.getId();
        }

        if (view.getId() == R.id.btnWeekVIP) {
            // Each of the three purchase branches runs the same steps in order: require the
            // license, check the throttle, lock the controls, schedule the unlock, then request
            // the purchase intent. Skipping the lock would allow a second payment screen during
            // the 8-second window.
            if (!licenseCheckBox.isChecked()) {
                Toast.makeText(this, R.string.vip_service_license, Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查时间间隔
            if (ActionThrottle.isThrottled(viewId, delayMillis))
                return;

            // ActionThrottle.isThrottled decides from the id and the interval. A true result drops
            // the click before any control is touched.
            this.disableButtons();
            // A no-argument Handler binds to the current thread's looper, which is the main thread
            // here. This lets the runnable touch views 8 seconds later.
            new Handler().postDelayed(new Runnable() { @Override public void run() {
                enableButtons(PurchaseActivity.this);
            }
            }, delayMillis);

            // The product id strings must match those used in loadProductInfo, or the button
            // labels and the purchased product will disagree.
            purchaseProduct("sudokuAISolver_weekVIP");
        }
        else if (view.getId() == R.id.btnMonthVIP) {
            if (!licenseCheckBox.isChecked()) {
                Toast.makeText(this, R.string.vip_service_license, Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查时间间隔
            if (ActionThrottle.isThrottled(viewId, delayMillis))
                return;

            this.disableButtons();
            new Handler().postDelayed(new Runnable() { @Override public void run() {
                enableButtons(PurchaseActivity.this);
            }
            }, delayMillis);

            purchaseProduct("sudokuAISolver_monthVIP");
        }
        else if (view.getId() == R.id.btnYearVIP) {
            if (!licenseCheckBox.isChecked()) {
                Toast.makeText(this, R.string.vip_service_license, Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查时间间隔
            if (ActionThrottle.isThrottled(viewId, delayMillis))
                return;

            this.disableButtons();
            new Handler().postDelayed(new Runnable() { @Override public void run() {
                enableButtons(PurchaseActivity.this);
            }
            }, delayMillis);

            purchaseProduct("sudokuAISolver_yearVIP");
        }
        else if(view.getId() == R.id.btnLoginHuawei) {
            // Login taps use a shorter 2-second throttle. Passing true makes checkIapEnvironment
            // launch the login screen instead of only revealing the login button.
            long loginIntervalMillis = 2000;  // milliseconds
            if (ActionThrottle.isThrottled(viewId, loginIntervalMillis))
                return;
            checkIapEnvironment(true);
        }
        else if(view.getId() == R.id.btnBuyReturn) {
            // The return button reuses onBackPressed so that both exits save state and set the
            // same result.
            onBackPressed();
        }
        else if(view.getId() == R.id.textBtnVIPLicense) {
            // 显示VIP协议
            LicenseDialog dlg = new LicenseDialog(this, "订阅会员服务条款", "subject_vip.skytxt");
            // The dialog is given a title and an asset name to display. It does not change the
            // checkbox.
            dlg.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets fullscreen before setContentView so the window has no status bar when the layout is
        // inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  // 全屏，没有状态栏。

        setContentView(R.layout.activity_purchase);

        weekButton = findViewById(R.id.btnWeekVIP);
        monthButton = findViewById(R.id.btnMonthVIP);
        yearButton = findViewById(R.id.btnYearVIP);

        licenseCheckBox = findViewById(R.id.chkVIPLicense);
        licenseTextView = findViewById(R.id.textBtnVIPLicense);
        // 处理协议选择
        licenseTextView.setOnClickListener(this);
        // Underlines the license text so it reads as a link. Clicks on it are routed through
        // onClick to the license dialog.
        licenseTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        
        // 不同意协议暂时不能支付
        this.disableButtons();
        // Purchases stay locked until loadProductInfo finds products on sale, after the
        // environment check succeeds.
        clickReady = true;

        weekButton.setOnClickListener(this);
        monthButton.setOnClickListener(this);
        yearButton.setOnClickListener(this);

        // 显示已经购买的包月状态
        ownedPurchaseText = findViewById(R.id.textOwnedPurchesed);
        // The text is a single space rather than empty until showOwnedPurchase writes the expiry.
        ownedPurchaseText.setText(" ");

        loginHuaweiText = findViewById(R.id.textLoginHuawei);
        loginHuaweiButton = findViewById(R.id.btnLoginHuawei);
        loginHuaweiButton.setOnClickListener(this);

        // 返回按钮注册事件
        findViewById(R.id.btnBuyReturn).setOnClickListener(this);

        // 暂时不显示登录华为账号
        loginHuaweiText.setVisibility(View.INVISIBLE);
        // The login prompt appears only if checkIapEnvironment(false) reports that login is
        // needed.
        loginHuaweiButton.setVisibility(View.INVISIBLE);

        // 检查应用内支付环境
        checkIapEnvironment(false);
        // 华为平台沙盒环境检查
        Task<IsSandboxActivatedResult> task = Iap.getIapClient(this).isSandboxActivated(new IsSandboxActivatedReq());
        // The sandbox query runs in parallel with the environment check. Both listener classes
        // receive this activity and handle the result outside this class.
        task.addOnSuccessListener(
                new SandboxSuccessListener(PurchaseActivity.this)
        ).addOnFailureListener(
                new SandboxFailureListener(PurchaseActivity.this)
        );
    }

    /**
     * 查询会员状态
     */
    public final void queryOwnedPurchases() {
        // Asks only for subscription-type purchases. On success, a purchase counts as VIP only if
        // its signature verifies, its JSON parses and isSubValid returns true.
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);
        Task<OwnedPurchasesResult> task = Iap.getIapClient(this).obtainOwnedPurchases(req);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                // Obtain the execution result.
                // Check whether the result is null.
                boolean ownedVIP = false;
                // A null result or a null list leaves ownedVIP false, so the VIP state is cleared
                // below. A non-null list also resets PurchaseState.errorCode to 0.
                if (result != null && result.getInAppPurchaseDataList() != null) {
                    // 清除错误信息，表示华为账号已登录
                    PurchaseState.INSTANCE.errorCode = 0;

                    // Signatures are read by the same index as the purchase data, so the two lists
                    // are expected to line up one-to-one.
                    for(int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                        String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
                        String inAppSignature = result.getInAppSignature().get(i);
                        // 对result进行验签
                        // 建议验签操作放在服务器端进行
                        boolean checkResult = BillingSignatureUtil.verifySignature(inAppPurchaseData, inAppSignature, "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAounoPRhCNXxeOVCdYL7eRRvCTTUKYnuDtGhwx0d6Z/L63PlW+/Zb3mhn0BwK84lnZV0d5yjh4F6NlfU2iYjQd2U8HYdKPyIWY2Rzmzm5mXKWtifK9y26BXVveufX6dKUvr8/BNKcBdZQD3vavQCkQoibWBHrH/v7fzV1M7eaUoe4ICFqLiYq7eu/sb90huHqfwVue6O0xeI97HmJU8b+I9teT5xqizP7hAPWiEPtJHnSHL7Pbw/qkfM1A7cczuN5IFPfqzboYuIcg8HnKyuTMgoBx+NZMWv5mcUogL/TSruLHpR9MrSNl5cZle2xbAbLPeLlhUUg6uuXXq4A64he+l+XNdB8JxVTH01obaVP7/kIFi3cimyEq23/R/JyeFl9gkbCAcKA6sLKCVkmSZTI7Xz9ZP3dEZskQ5sFLl9r+V6j0XNAY5WhynCxZ75m9aTmJKWVB/alVxhccEcMZ9ARE6r7yOTtzGv1o/MSawqOULkOdCi5FQfSup7KeXR+fcejAgMBAAE=");
                        if (checkResult) {
                            try {
                                InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);
                                // 判断是否是订阅，是否有效
                                inAppPurchaseDataBean.getPurchaseState();
                                // Only a valid subscription hides the buttons and updates the
                                // text. An expired or invalid entry is skipped without clearing
                                // anything on its own.
                                boolean ok = inAppPurchaseDataBean.isSubValid();
                                if (ok) {
                                    // Each valid entry overwrites the text and PurchaseState, so
                                    // the last valid one in the list wins. For example, with a
                                    // valid week plan followed by a valid year plan, the year
                                    // plan's expiry is what is shown.
                                    PurchaseActivity.hideViews(PurchaseActivity.this);
                                    PurchaseActivity.this.showOwnedPurchase(inAppPurchaseDataBean);
                                    ownedVIP = true;
                                }
                            } catch (JSONException e) {
                                Log.e("PurchaseActivity", "updateOwnedPurchaseState exception: " + e.getMessage());
                            }
                        }
                    }
                }

                // Clears the VIP state when no entry passed every check, including when
                // verification failed for all of them.
                if (!ownedVIP) {
                    PurchaseState.INSTANCE.updateVipState(false, "", "");
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Two exception classes from different packages are checked with the same
                // handling. Only the not-logged-in code clears VIP and records errorCode; any
                // other failure leaves PurchaseState untouched.
                Log.e("PurchaseActivity", "queryOwnedPurchases onFailure: " + e.getMessage());
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    if (status.getStatusCode() == OrderStatusCode.ORDER_HWID_NOT_LOGIN) {
                        Log.e("PurchaseActivity", "queryOwnedPurchases ORDER_HWID_NOT_LOGIN 1: " + e.getMessage());
                        // 清除VIP状态
                        PurchaseState.INSTANCE.updateVipState(false, "", "");
                        PurchaseState.INSTANCE.errorCode = OrderStatusCode.ORDER_HWID_NOT_LOGIN;
                    }
                }
                else if (e instanceof com.huawei.hms.iap.IapApiException) {
                    com.huawei.hms.iap.IapApiException apiException = (com.huawei.hms.iap.IapApiException) e;
                    Status status = apiException.getStatus();
                    if (status.getStatusCode() == OrderStatusCode.ORDER_HWID_NOT_LOGIN) {
                        Log.e("PurchaseActivity", "queryOwnedPurchases ORDER_HWID_NOT_LOGIN 2: " + e.getMessage());
                        // 清除VIP状态
                        PurchaseState.INSTANCE.updateVipState(false, "", "");
                        PurchaseState.INSTANCE.errorCode = OrderStatusCode.ORDER_HWID_NOT_LOGIN;
                    }
                }
            }
        });
    }

    /**
     * 获取产品信息
     */
    public final void loadProductInfo() {
        // Requests all three subscription products in one call and refreshes the button labels and
        // enabled state from the reply.
        List<String> productIdList = new ArrayList<>();
        productIdList.add("sudokuAISolver_weekVIP");
        productIdList.add("sudokuAISolver_monthVIP");
        productIdList.add("sudokuAISolver_yearVIP");
        ProductInfoReq req = new ProductInfoReq();
        // priceType: IapClient.PriceType.IN_APP_CONSUMABLE：消耗型商品；IapClient.PriceType.IN_APP_NONCONSUMABLE：非消耗型商品；IapClient.PriceType.IN_APP_SUBSCRIPTION：订阅型商品
        req.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);  // 设置会员订阅类型
        req.setProductIds(productIdList);
        // 获取iapclient对象
        Task<ProductInfoResult> task = Iap.getIapClient(PurchaseActivity.this).obtainProductInfo(req);
        task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                // 获取商品信息
                List<ProductInfo> productList = result.getProductInfoList();
                Set<String> productIds  = new HashSet<>();
                if (productList != null) {
                    for (ProductInfo product : productList) {
                        // 获取商品详细信息
                        int status = product.getStatus();

                        Log.d("PurchaseActivity", "###### Prod status: " + status);

                        // Only a product whose status is 0 gets a "name: price" label and is added
                        // to productIds. Any other status is logged and treated like a missing
                        // product.
                        if (product.getProductId().equals("sudokuAISolver_weekVIP")) {
                            if (status == 0) {
                                weekButton.setText(product.getProductName() + ": " + product.getPrice());
                                productIds.add(product.getProductId());
                            }
                        }
                        else if (product.getProductId().equals("sudokuAISolver_monthVIP")) {
                            if (status == 0) {
                                monthButton.setText(product.getProductName() + ": " + product.getPrice());
                                productIds.add(product.getProductId());
                            }
                        }
                        else if (product.getProductId().equals("sudokuAISolver_yearVIP")) {
                            if (status == 0) {
                                yearButton.setText(product.getProductName() + ": " + product.getPrice());
                                productIds.add(product.getProductId());
                            }
                        }
                    }
                }

                // Each plan is enabled only if its id reached productIds, otherwise it is disabled
                // and marked off sale. For example, if week is absent and month and year have
                // status 0, week shows its off-sale text while month and year become clickable.
                // Any plan being available also enables the license controls.
                if (!productIds.contains("sudokuAISolver_weekVIP")) {
                    weekButton.setEnabled(false);
                    weekButton.setText("周卡：停售");
                }
                else {
                    weekButton.setEnabled(true);
                    licenseCheckBox.setEnabled(true);
                    licenseTextView.setEnabled(true);
                }

                if (!productIds.contains("sudokuAISolver_monthVIP")) {
                    monthButton.setEnabled(false);
                    monthButton.setText("月卡：停售");
                }
                else {
                    monthButton.setEnabled(true);
                    licenseCheckBox.setEnabled(true);
                    licenseTextView.setEnabled(true);
                }

                if (!productIds.contains("sudokuAISolver_yearVIP")) {
                    yearButton.setEnabled(false);
                    yearButton.setText("年卡：停售");
                }
                else {
                    yearButton.setEnabled(true);
                    licenseCheckBox.setEnabled(true);
                    licenseTextView.setEnabled(true);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // 服务暂时不可用，建议稍后再试。
                // 截断查询商品环节，禁用所有按钮
                PurchaseActivity.disableViews(PurchaseActivity.this);

                if (e instanceof IapApiException) {
                    Log.e("PurchaseActivity", "###### queryProductInfo IapApiException: " + e.getMessage());
                }
                else {
                    Log.e("PurchaseActivity", "###### queryProductInfo. Other exception : " + e.getMessage());
                }
            }
        });
    }

    /**
     * 检查应用内支付环境
     */
    public final void checkIapEnvironment(boolean onlyResolution) {
        // onlyResolution is false when called from onCreate and true when the user taps login.
        // Only the true case shows a toast and may open the login screen.
        if(onlyResolution) {
            Toast.makeText(this, "正在启动登录页面......", Toast.LENGTH_LONG).show();
        }

        // The listener callbacks use self as the Context for toasts and as the Activity that
        // receives the login result.
        Activity self = this;

        Task<IsEnvReadyResult> task = Iap.getIapClient(PurchaseActivity.this).isEnvReady();
        task.addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                Log.e("PurchaseActivity", "###### checkIAP isEnvReady Success. " +
                        result.getCarrierId());

                // 环境就绪的时候才执行以下逻辑
                // 分别查询商品和用户是否许可
                PurchaseActivity.refreshProducts(PurchaseActivity.this);
                // Both queries run only after the environment is ready, and neither waits for the
                // other to finish.
                queryOwnedPurchases();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                boolean resolutionRequired = false;
                // status stays null for unrecognized exceptions. resolutionRequired then stays
                // false, so status is never dereferenced below.
                Status status = null;
                // 截断查询商品环节，禁用所有按钮
                PurchaseActivity.disableViews(PurchaseActivity.this);

                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    status = apiException.getStatus();
                    if (status.getStatusCode() == OrderStatusCode.ORDER_HWID_NOT_LOGIN) {
                        // IAP启动登录页面，引导用户成功登录华为账号
                        resolutionRequired = true;
                    }
                    else if (status.getStatusCode() == OrderStatusCode.ORDER_ACCOUNT_AREA_NOT_SUPPORTED) {
                        // IAP服务在当前国家/地区不可用
                        Toast.makeText(self, "用户当前登录的华为帐号所在的服务地不在华为IAP支持结算的国家/地区中", Toast.LENGTH_SHORT).show();
                    }
                }
                else if (e instanceof com.huawei.hms.iap.IapApiException) {
                    com.huawei.hms.iap.IapApiException apiException = (com.huawei.hms.iap.IapApiException)e;
                    status = apiException.getStatus();
                    if (status.getStatusCode() == OrderStatusCode.ORDER_HWID_NOT_LOGIN) {
                        // IAP启动登录页面，引导用户成功登录华为账号
                        resolutionRequired = true;
                    }
                    else if (status.getStatusCode() == OrderStatusCode.ORDER_ACCOUNT_AREA_NOT_SUPPORTED) {
                        // IAP服务在当前国家/地区不可用
                        Toast.makeText(self, "用户当前登录的华为帐号所在的服务地不在华为IAP支持结算的国家/地区中", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Log.e("PurchaseActivity", "###### checkIAP other exception: " + e.getMessage());
                }

                // When onlyResolution is false, the login button is revealed. When it is true and
                // a resolution exists, the login screen is started, and its result returns to
                // onActivityResult under REQ_CODE_LOGIN.
                if (resolutionRequired) {
                    // 即便是只查询资源，也要分两种情况
                    // 一种情况是用户自己点击登录华为账号图标，另一种情况是进入会员页面调用
                    if (!onlyResolution) {
                        // 显示登录华为账号按钮
                        PurchaseActivity.this.loginHuaweiText.setVisibility(View.VISIBLE);
                        PurchaseActivity.this.loginHuaweiButton.setVisibility(View.VISIBLE);
                    }
                    else if (status.hasResolution()) {
                        // 启动登录华为账号页面，引导用户登录华为账号
                        try{
                            Log.e("PurchaseActivity", "###### checkIAP - Require login Huawei account.");
                            status.startResolutionForResult(self, REQ_CODE_LOGIN);
                        }
                        catch(IntentSender.SendIntentException exp){
                            Log.e("PurchaseActivity", exp.getMessage());
                            Toast.makeText(self, "启动登录页面失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * 显示包月状态
     */
    public final void showOwnedPurchase(InAppPurchaseData inAppPurchaseDataBean) {
        // 显示包月到期
        String productName = inAppPurchaseDataBean.getProductName();
        // SimpleDateFormat uses the default locale and time zone. getExpirationDate is passed to
        // Date as epoch milliseconds, so the same instant can show a different day in a different
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = format.format(new Date(inAppPurchaseDataBean.getExpirationDate()));
        // Builds the status line from the product name and the formatted date.
        String text = String.format("已是%s会员，%s到期", productName, strDate);

        // The same date string and product name are stored in PurchaseState with a VIP flag of
        // true.
        ownedPurchaseText.setText(text);

        // 保存包月状态
        PurchaseState.INSTANCE.updateVipState(true, strDate, productName);
    }

    /**
     * 购买商品
     */
    public final void purchaseProduct(String productId) {
        // Builds a subscription purchase request for one product id. The payment screen is started
        // only if the returned status carries a resolution.
        Toast.makeText(this, "正在启动支付页面......", Toast.LENGTH_LONG).show();

        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productId);
        // priceType：IapClient.PriceType.IN_APP_CONSUMABLE：消耗型商品；IapClient.PriceType.IN_APP_NONCONSUMABLE：非消耗型商品；IapClient.PriceType.IN_APP_SUBSCRIPTION：订阅型商品。
        req.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);  // 购买会员服务
        // The developer payload is a fixed string for every purchase.
        req.setDeveloperPayload("test");

        Activity self = this;

        Task<PurchaseIntentResult> task = Iap.getIapClient(this).createPurchaseIntent(req);
        task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                // Obtain the payment result.
                Status status = result.getStatus();
                // If there is no resolution, nothing happens and the user sees no message. The
                // buttons unlock when the 8-second runnable fires.
                if (status.hasResolution()) {
                    try {
                        // The payment screen's outcome arrives in onActivityResult under
                        // REQ_CODE_BUY.
                        status.startResolutionForResult(self, REQ_CODE_BUY);
                    } catch (Exception exp) {
                        Log.e("PurchaseActivity", "###### purchaseProduct Exception: " + exp.getMessage());
                        Toast.makeText(self, "启动支付页面失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Uses the application context for the toast, not self, which the success path
                // uses.
                Toast.makeText(getApplicationContext(), "启动支付页面失败", Toast.LENGTH_SHORT).show();
                if (e instanceof IapApiException) {
                    Log.e("PurchaseActivity", "###### purchaseProduct IapApiException: " + e.getMessage());
                }
                else {
                    Log.e("PurchaseActivity", "###### purchaseProduct Other exception: " + e.getMessage());
                }
            }
        });
    }
}
