/*
 * Starts MainActivity with the purchase singleton and throttle reset, then switches tabs through
 * the bottom navigation and checks views, the "settings" SharedPreferences, toasts, dialogs and
 * started activities. tap() clicks a view found under a given root, then advances the main looper
 * by half a second so delayed work runs. text() reads a TextView under a root. Home's board is
 * filled through PracticeTest.touchCell after ImageScreensTest.draw has given it its grid
 * geometry.
 */
package com.prilavel.shudu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sudoku.core.billing.iap.PurchaseState;
import app.ui.touch.dialog.SolveMethodDialogTest;
import app.util.throttle.ActionThrottle;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prilavel.shudu.ui.SudokuNineGridView;
import com.prilavel.shudu.ui.home.HomeFragment;
import com.prilavel.shudu.ui.home.ImageScreensTest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The Settings tab, started from MainActivity as a user starts it: the minimum number of givens, the order of the
 * solving methods, the privacy policy, the version and update check, the debug button and the VIP line.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class SettingsTest {
    MainActivity activity;
    BottomNavigationView nav;
    HomeFragment home;

    @Before
    public void setUp() {
        ActionThrottle.lastTime = 0;
        ActionThrottle.lastKey = -1;
        // PurchaseState.INSTANCE is one object shared by every test, so its count and status are
        // zeroed to start each test unpaid.
        PurchaseState.INSTANCE.solveCount = 0;
        PurchaseState.INSTANCE.status = 0;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        nav = activity.findViewById(R.id.nav_view);
        home = activity.homeFragment;
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fewerGivensAreAcceptedAfterMinimumSixIsChosen() {
        SudokuNineGridView board = home.getView().findViewById(R.id.sudokuView);
        ImageScreensTest.draw(board);
        // Cells 0 to 5 of row 0 get the digits 1 to 6; six givens are far below 17, so Solve first
        // answers with the minimum message.
        for (int i = 0; i < 6; i++) {
            PracticeTest.touchCell(board, i);
            tap(home.getView(), activity.getResources().getIdentifier("button" + (i + 1), "id", activity.getPackageName()));
        }
        tap(home.getView(), R.id.btnSolve);
        assertEquals("已知数字太少，至少需要 17 个！", text(home.getView(), R.id.text_level_desc));

        settings();
        ((Spinner) activity.findViewById(R.id.spMinDigits)).setSelection(1);
        ShadowLooper.idleMainLooper();
        nav.setSelectedItemId(R.id.navigation_home);
        ShadowLooper.idleMainLooper();
        tap(home.getView(), R.id.btnSolve);
        assertEquals("多个解!", text(home.getView(), R.id.text_level_desc));
        assertEquals("6", activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("min.digits", ""));
    }

    @Test
    public void draggedMethodOrderIsStoredShownAndUsedByHomeHints() {
        settings();
        tap(screen(), R.id.textSolveSeqOpenDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.solveMethodList);
        // The drag puts the second method above the first; Save writes the new order to
        // solve.methods joined by commas, and the settings line shows it joined by "=>".
        SolveMethodDialogTest.dragSecondAboveFirst(list);
        // The Save button is searched for under the dialog's content view, because the dialog has
        // its own window apart from the activity's.
        tap(dialog.findViewById(android.R.id.content), R.id.btnSolveMethodSave);

        String order = "行列排除法,宫内排除法,区块排除法,数对占位法,唯余法";
        assertEquals(order, activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("solve.methods", ""));
        assertEquals(order.replace(",", "=>"), text(screen(), R.id.textSolveSeqDesc));

        // Home's first hint for easy1 is 宫内排除法 in the default order; the new order asks 行列排除法 first
        nav.setSelectedItemId(R.id.navigation_home);
        ShadowLooper.idleMainLooper();
        // Returning to Home must load the stored order into home.solveMethods before the hint is
        // asked for.
        assertEquals(Arrays.asList(order.split(",")), home.solveMethods);
        tap(home.getView(), R.id.btnFavoriteOpen);
        ListView names = ShadowDialog.getLatestDialog().findViewById(R.id.listSudokuNames);
        for (int i = 0; i < names.getChildCount(); i++) {
            TextView item = names.getChildAt(i).findViewById(R.id.tvSudokuName);
            if (item.getText().toString().equals("easy1")) item.performClick();
        }
        // Ticking chkHumanMethod and pressing Next asks for one hint; the description then names
        // the method that found it, which is the first one in the new order.
        tap(home.getView(), R.id.chkHumanMethod);
        tap(home.getView(), R.id.btnNext);
        assertEquals("行列排除法", text(home.getView(), R.id.text_level_desc));
    }

    @Test
    public void privacyPolicyShowsItsText() throws Exception {
        settings();
        tap(screen(), R.id.textBtnPrivacyPolicy);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = activity.getAssets().open("privacy_policy.skytxt")) {
            // The expected text is read straight from the asset as UTF-8, and both sides are
            // trimmed, so only leading or trailing whitespace may differ.
            in.transferTo(text);
        }
        assertEquals(text.toString("UTF-8").trim(), message.getText().toString().trim());
    }

    @Test
    public void versionIsShownAndTheStoreAnswersNewest() {
        settings();
        assertEquals("1.0", text(screen(), R.id.textAppVersion));
        tap(screen(), R.id.textAppVersion);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sevenQuickTapsOnTheTitleShowTheDebugButton() {
        settings();
        View debug = activity.findViewById(R.id.btnRecogDebug);
        assertEquals(View.INVISIBLE, debug.getVisibility());
        // The seven clicks run without idling the looper, so they reach the title as quick taps in
        // a row.
        for (int i = 0; i < 7; i++) activity.findViewById(R.id.textSettings).performClick();
        assertEquals(View.VISIBLE, debug.getVisibility());
    }

    View screen() {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void vipLineOpensThePurchaseScreenAndStaysUnpaidAfterIt() {
        settings();
        View root = activity.settingsFragment.getView();
        tap(root, R.id.textVIPInfo);
        // The first request started for a result must name PurchaseActivity.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(com.prilavel.shudu.ui.home.PurchaseActivity.class.getName(), request.intent.getComponent().getClassName());
        // A purchase is under way: a second tap opens nothing more.
        ActionThrottle.lastTime = 0;
        // With the throttle's time cleared, an empty result below comes from the purchase under
        // way and not from the throttle.
        tap(root, R.id.textVIPInfo);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        com.prilavel.shudu.ui.home.PurchaseActivity purchase =
                Robolectric.buildActivity(com.prilavel.shudu.ui.home.PurchaseActivity.class, request.intent).setup().get();
        ShadowLooper.idleMainLooper();
        purchase.findViewById(R.id.btnBuyReturn).performClick();
        shadowOf(activity).receiveResult(request.intent, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
        assertEquals(0, PurchaseState.INSTANCE.status);
        assertEquals("购买", text(root, R.id.textVIPInfo));
        assertEquals(View.INVISIBLE, root.findViewById(R.id.imgVIP).getVisibility());
    }

    void settings() {
        nav.setSelectedItemId(R.id.navigation_settings);
        ShadowLooper.idleMainLooper();
    }

    void tap(View root, int id) {
        root.findViewById(id).performClick();
        // idleFor moves the paused main looper's clock forward, so tasks posted with up to 500 ms
        // of delay also run, not only those that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
