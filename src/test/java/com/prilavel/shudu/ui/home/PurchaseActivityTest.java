/*
 * Exercises the purchase screen against an Iap client that reports a ready environment, the
 * requested products on sale, nothing owned and a payment page that cannot open. Each test starts
 * from a screen that is only created, with the click throttle and the shared PurchaseState
 * singleton reset, so no test sees another's VIP state or click time. show() then brings the
 * screen to the foreground, after which the billing answers posted on the main looper enable the
 * buttons. Payment page results are fed in directly through onActivityResult.
 */
package com.prilavel.shudu.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.sudoku.core.billing.iap.PurchaseState;
import app.util.throttle.ActionThrottle;

import com.prilavel.shudu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    ActivityController<PurchaseActivity> controller;
    PurchaseActivity activity;

    @Before
    public void open() {
        // lastTime is static, so it is reset to 0 to keep an earlier test's click from counting
        // against the clicks here.
        ActionThrottle.lastTime = 0;
        // The singleton outlives each activity, so it is reset to not VIP, with empty strings.
        PurchaseState.INSTANCE.updateVipState(false, "", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class);
        intent.putExtra("type", "purchase");
        // Only create() runs, so tests can inspect the screen before the billing answers are
        // delivered.
        controller = Robolectric.buildActivity(PurchaseActivity.class, intent).create();
        activity = controller.get();
    }

    // Shows the screen; this also lets the service stand-in's answers arrive.
    void show() {
        controller.start().resume().visible();
    }

    @Test
    public void listsTheThreeProductsOnceTheEnvironmentAnswers() {
        // Until the answers arrive, the buy buttons and the licence box stay disabled.
        assertFalse(activity.weekButton.isEnabled());
        assertFalse(activity.licenseCheckBox.isEnabled());
        show();
        assertTrue(activity.weekButton.isEnabled() && activity.monthButton.isEnabled() && activity.yearButton.isEnabled());
        assertTrue(activity.licenseCheckBox.isEnabled());
        // The client used here names each product by its id and gives it the price ¥--, so the
        // month button reads "id: price".
        assertEquals("sudokuAISolver_monthVIP: ¥--", activity.monthButton.getText().toString());
        // With the environment reported ready, the login button stays hidden.
        assertEquals(View.INVISIBLE, activity.loginHuaweiButton.getVisibility());
    }

    @Test
    public void buyingNeedsTheLicenceAndEndsUnpaidWhenNoPaymentPageOpens() {
        show();
        // Without the licence box ticked, a buy click shows the licence toast instead of starting
        // a purchase.
        activity.weekButton.performClick();
        assertEquals(activity.getString(R.string.vip_service_license), ShadowToast.getTextOfLatestToast());

        activity.licenseCheckBox.setChecked(true);
        activity.yearButton.performClick();
        // A buy click disables the buttons at once, before the purchase intent's answer is
        // delivered.
        assertFalse(activity.weekButton.isEnabled());
        // Idling delivers that answer. Its status cannot open a payment page, so the screen shows
        // the launch failure toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("启动支付页面失败", ShadowToast.getTextOfLatestToast());
        // Neither flag may be set when no payment happened.
        assertFalse(PurchaseState.INSTANCE.isVip || PurchaseState.INSTANCE.purchased);
    }

    @Test
    public void aPurchaseResultSignedWithAnotherKeyIsRefused() {
        Intent result = new Intent();
        result.putExtra("returnCode", 0);
        result.putExtra("inAppPurchaseData", "{\"productName\":\"年卡\",\"expirationDate\":4102444800000,\"subIsValid\":true}");
        result.putExtra("inAppDataSignature", "c2lnbmVkIGVsc2V3aGVyZQ==");
        // The request code 6688 is sent with a returnCode of 0 that claims success, but the
        // signature does not verify.
        activity.onActivityResult(6688, Activity.RESULT_OK, result);
        assertEquals("购买异常：pay_success_but_signfail", ShadowToast.getTextOfLatestToast());
        assertFalse(PurchaseState.INSTANCE.isVip || PurchaseState.INSTANCE.purchased);
        // After the refusal, the buy buttons stay on screen.
        assertEquals(View.VISIBLE, activity.weekButton.getVisibility());
    }

    @Test
    public void backSavesTheStateAndReturnsOk() {
        // requestPurchase changes the shared status. The return button must set it back to 0,
        // reply RESULT_OK with buy set to yes, and finish.
        PurchaseState.INSTANCE.requestPurchase();
        activity.findViewById(R.id.btnBuyReturn).performClick();
        assertEquals(0, PurchaseState.INSTANCE.status);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("yes", shadowOf(activity).getResultIntent().getStringExtra("buy"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theVipTermsDialogShowsItsText() {
        show();
        activity.licenseTextView.performClick();
        // The licence text opens an AlertDialog, whose standard message view must hold the terms,
        // checked here for one phrase.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text.contains("自动续订"));
    }
}
