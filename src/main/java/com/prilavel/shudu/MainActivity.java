/*
 * Sets up the main screen of the app: it makes the window fullscreen, initializes the JOS client,
 * starts an update check, loads purchase and free-use state, and switches between three tab
 * fragments in one container. The update check and the owned-purchases query run asynchronously
 * and report back through callbacks and listeners. The shared PurchaseState singleton is filled in
 * onCreate and its free-use counts are written to the "settings" preferences in onStop, so the
 * next onCreate reads back the last saved counts. Tab fragments other than home are created on
 * their first visit and then hidden or shown, not replaced.
 */
package com.prilavel.shudu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.FragmentTransaction;

import app.sudoku.core.billing.iap.PurchaseFailureListener;
import app.sudoku.core.billing.iap.PurchaseSuccessListener;
import app.sudoku.core.billing.iap.PurchaseState;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.jos.JosApps;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;
import com.prilavel.shudu.ui.dashboard.SudokuPracticeFragment;
import com.prilavel.shudu.ui.home.HomeFragment;
import com.prilavel.shudu.ui.settings.SettingsFragment;

import java.io.Serializable;

public class MainActivity extends AppCompatActivity {
    public String logTag = MainActivity.class.getSimpleName();
    /**
     * True until the dashboard tab is first opened; on that visit the practice fragment has just
     * been created, so loadHighlightSetting is only called on later visits.
     */
    public boolean firstDashboardLoad = true;

    public void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Set by AppUpdateCallback when the update result carries upgrade info; otherwise it keeps its
     * previous value, null by default.
     */
    public ApkUpgradeInfo upgradeInfo;

    /**
     * Static nested class that receives update-check results and holds the activity in an explicit
     * field instead of an implicit outer reference.
     */
    public static class AppUpdateCallback implements CheckUpdateCallBack {
        public MainActivity activity;

        public AppUpdateCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onUpdateInfo(Intent intent) {
            if (intent != null) {
                intent.getIntExtra("status", -99);
                intent.getIntExtra("failcause", -99);
                intent.getStringExtra("failreason");
                Serializable infoSer = intent.getSerializableExtra("updatesdk_update_info");

                // instanceof is also false when the extra is missing, so a null result is logged
                // as no version info rather than stored.
                if (infoSer instanceof ApkUpgradeInfo) {
                    activity.upgradeInfo = (ApkUpgradeInfo) infoSer;
                    Log.i("MainUpdateCallBack.onUpdateInfo", "######" + "检测到有新版本，请更新");
                    activity.showToast("检测到有新版本，请更新");
                } else {
                    Log.i("MainUpdateCallBack.onUpdateInfo", "######" + "没有获得最新版本信息");
                }
            }
        }

        @Override
        public void onMarketInstallInfo(Intent intent) {
            Log.e("AppUpdateManager", "###### info not instanceof ApkUpgradeInfo");
        }

        @Override
        public void onMarketStoreError(int responseCode) {
            Log.e("AppUpdateManager", "###### onMarketStoreError");
        }

        @Override
        public void onUpdateStoreError(int responseCode) {
            Log.e("AppUpdateManager", "###### onUpdateStoreError");
        }
    }

    public void checkForUpdate() {
        // Returns at once; the outcome arrives later through the AppUpdateCallback methods.
        JosApps.getAppUpdateClient(this).checkAppUpdate(this, new AppUpdateCallback(this));
    }


    public HomeFragment homeFragment;
    public SudokuPracticeFragment practiceFragment;
    public SettingsFragment settingsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        // Initializes the JOS client before checkForUpdate and the purchase query run below.
        JosApps.getJosAppsClient(this).init();
        Log.i(logTag, "###### init success");

        checkForUpdate();

        // Resets the shared purchase state to not purchased with empty info before the
        // owned-purchases query. Until the listeners given this state run, the app reads it as not
        // purchased. The free-use counts are those kept by onStop.
        PurchaseState purchaseState = PurchaseState.INSTANCE;
        purchaseState.purchased = false;
        purchaseState.purchaseInfo = "";
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // Each count defaults to 0 when no value has been saved yet, for example on first launch.
        purchaseState.solveCount = prefs.getLong("free.solve.count", 0);
        purchaseState.cameraCount = prefs.getLong("free.camera.count", 0);
        purchaseState.hintCount = prefs.getLong("free.hint.count", 0);
        IapClient iapClient = Iap.getIapClient(this);
        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        ownedPurchasesReq.setPriceType(2);

        // Both listeners receive the same singleton, so whichever one runs updates the state the
        // rest of the app reads.
        iapClient.obtainOwnedPurchases(ownedPurchasesReq)
                .addOnSuccessListener(new PurchaseSuccessListener(purchaseState))
                .addOnFailureListener(new PurchaseFailureListener(purchaseState));


        BottomNavigationView bottomNav = findViewById(R.id.nav_view);
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int id = item.getItemId();

                // Reselecting the current tab does nothing and still reports the selection as
                // handled.
                if (bottomNav.getSelectedItemId() == id) {
                    return true;
                }
                // homeFragment is never null here, because onCreate creates it before any tab can
                // be tapped; its settings are reloaded on each return to the tab.
                if (id == R.id.navigation_home) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    if(practiceFragment != null) transaction.hide(practiceFragment);
                    if(settingsFragment != null) transaction.hide(settingsFragment);
                    homeFragment.loadSettings();
                    transaction.show(homeFragment);
                    transaction.commit();

                    if (getSupportActionBar() != null)
                        getSupportActionBar().setTitle(R.string.title_home);
                } else if (id == R.id.navigation_dashboard) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // Created and added to frameLayout only on its first visit; later visits only
                    // show it, so its state is kept. For example, home to dashboard adds and shows
                    // it, and a later dashboard to home only hides it.
                    if(practiceFragment == null) {
                        practiceFragment = new SudokuPracticeFragment();
                        transaction.add(R.id.frameLayout, practiceFragment);
                    }
                    transaction.hide(homeFragment);
                    if(settingsFragment != null) transaction.hide(settingsFragment);
                    if(!firstDashboardLoad) practiceFragment.loadHighlightSetting();
                    transaction.show(practiceFragment);
                    transaction.commit();

                    if (getSupportActionBar() != null)
                        getSupportActionBar().setTitle(R.string.title_dashboard);

                    firstDashboardLoad = false;
                } else if (id == R.id.navigation_settings) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // Created lazily like the practice fragment; the practice fragment is hidden
                    // only if it was ever created.
                    if(settingsFragment == null) {
                        settingsFragment = new SettingsFragment();
                        transaction.add(R.id.frameLayout, settingsFragment);
                    }
                    transaction.hide(homeFragment);
                    if(practiceFragment != null) transaction.hide(practiceFragment);
                    transaction.show(settingsFragment);
                    transaction.commit();

                    if (getSupportActionBar() != null)
                        getSupportActionBar().setTitle(R.string.title_settings);
                }
                return true;
            }
        });

        // The home fragment is placed with replace, and the other tabs are later added to the same
        // frameLayout.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The field starts as null in a new activity, so this branch creates the home fragment.
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
        }
        transaction.replace(R.id.frameLayout, homeFragment);
        transaction.commit();

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(R.string.title_home);

    }

    @Override
    protected void onStop() {
        // Saves the free-use counts with apply, which writes them in the background, so onCreate
        // can restore them next time.
        super.onStop();
        PurchaseState purchaseState = PurchaseState.INSTANCE;
        getSharedPreferences("settings", MODE_PRIVATE).edit()
                .putLong("free.solve.count", purchaseState.solveCount)
                .putLong("free.camera.count", purchaseState.cameraCount)
                .putLong("free.hint.count", purchaseState.hintCount)
                .apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the help item is handled here; every other item goes to the superclass.
        if (itemId == R.id.help) {
            Toast.makeText(this, "暂时没有帮助可用", Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
