/*
 * Builds the settings screen: onCreateView reads the private "settings" SharedPreferences into
 * spinners, switches and labels, and the fragment's own listener methods write each change back
 * under the same keys. Clicks are routed by view id to one of several actions: reordering solve
 * methods in a SolveMethodDialog, refreshing VIP state and starting the purchase screen, an HMS
 * app-update check, the privacy-policy dialog, or a camera debug screen that seven quick taps on
 * the title reveal. The solve order lives in solveMethods as one comma-joined string that is
 * shared by the label, the dialog and the preference. onCreateView must run before any listener
 * fires, because every handler uses prefs and the views it assigns.
 */
package com.prilavel.shudu.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.sudoku.core.billing.iap.PurchaseState;
import app.sudoku.core.ui.common.LicenseDialog;
import app.ui.touch.dialog.SolveMethodDialog;
import app.util.throttle.ActionThrottle;

import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.jos.JosApps;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;
import com.prilavel.shudu.R;
import com.prilavel.shudu.camera.CameraView;
import com.prilavel.shudu.ui.home.PhotographActivity;
import com.prilavel.shudu.ui.home.PurchaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment implements SolveMethodDialog.SaveListener,
        View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Tag used for this fragment's debug log lines.
     */
    public String logTag = SettingsFragment.class.getSimpleName();
    public SharedPreferences prefs;
    public Spinner spMinDigits, spAnimateLatency, spRecogFontSize;
    public Switch switchHighlight, switchHighlightSolve;
    public SeekBar seekBarRecogFontSize;
    public Button btnRecogDebug;
    /**
     * Comma-joined, ordered list of solve-method names, for example "A,B,C", mirrored in the
     * "solve.methods" preference and shown with "=>" between names.
     */
    public String solveMethods;
    public TextView textAppVersion, textSettingItemFontSize,
            textVipInfo, textVipInfoRefresh, textSubHelp, textSolveSeqOpenDialog, textSolveSeqDesc;
    public ImageView imgVip;
    public ApkUpgradeInfo upgradeInfo;
    /**
     * Stored as the string itself under "min.digits", so a saved value is matched back to its
     * spinner row by text.
     */
    public String[] minDigitsOptions = {"17", "6"};
    public String[] latencyOptions = {"10", "200", "999"};
    /**
     * Unlike the other two option arrays, only the row index of this one is saved under
     * "recog.font.size", not the text.
     */
    public String[] fontSizeOptions = {"小", "中", "大"};
    // 跳过Spinner初始化时触发的第一次选中事件
    public boolean skipFirstMinDigitsSelection = true;
    /**
     * Each flag swallows the one selection callback a spinner delivers on its first layout, which
     * otherwise would write the restored value straight back; after that the flag stays false for
     * the fragment instance.
     */
    public boolean skipFirstLatencySelection = true;
    public boolean skipFirstFontSizeSelection = true;

    /**
     * Joins the five default method names with commas and trims the final comma, giving
     * "宫内排除法,行列排除法,区块排除法,数对占位法,唯余法"; used when no "solve.methods" preference exists yet.
     */
    public static String defaultSolveMethods() {
        List<String> defaultMethods = new ArrayList<>();
        defaultMethods.add("宫内排除法");
        defaultMethods.add("行列排除法");
        defaultMethods.add("区块排除法");
        defaultMethods.add("数对占位法");
        defaultMethods.add("唯余法");

        String methods = "";
        for (String item : defaultMethods) {
            methods = methods + item + ",";
        }
        // Guards the trim so an empty list would yield "" instead of a substring call with end
        // index -1.
        if (methods.length() > 0) {
            methods = methods.substring(0, methods.length() - 1);
        }
        return methods;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        TextView textSettings = root.findViewById(R.id.textSettings);
        textSettings.setOnClickListener(this);

        /** 初始化SharedPreferences **/
        this.prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);

        /** 设置求解方法 **/
        this.solveMethods = prefs.getString("solve.methods", defaultSolveMethods());
        // Defaults here must match the spinner option arrays; "17" and "200" are both entries, so
        // a fresh install selects a real row.
        String minDigits = prefs.getString("min.digits", "17");
        String latency = prefs.getString("animate.latency", "200");
        boolean highlight = prefs.getBoolean("enable.highlight", true);
        boolean highlightSolve = prefs.getBoolean("enable.highlight.solve", true);
        // Default 1 is the middle entry of fontSizeOptions; the stored value is used directly as a
        // row index, so it has to stay within 0 to 2.
        int recogFontSize = prefs.getInt("recog.font.size", 1);

        ArrayAdapter<String> adapterMinDigits = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, minDigitsOptions);
        this.spMinDigits = root.findViewById(R.id.spMinDigits);
        this.spMinDigits.setPrompt("");
        this.spMinDigits.setAdapter(adapterMinDigits);
        // If the stored text matches no option, no selection is made and the spinner stays on row
        // 0 while the preference keeps its old value until the user picks a row.
        for (int i = 0; i < minDigitsOptions.length; i++) {
            if (minDigits.equals(minDigitsOptions[i])) {
                this.spMinDigits.setSelection(i);
                break;
            }
        }
        // The listener is attached after setSelection, yet the initial selection is still reported
        // later during layout, which is what skipFirstMinDigitsSelection absorbs.
        this.spMinDigits.setOnItemSelectedListener(this);

        ArrayAdapter<String> adapterAnimateLatency = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, latencyOptions);
        this.spAnimateLatency = root.findViewById(R.id.spAnimateLatency);
        this.spAnimateLatency.setPrompt("");
        this.spAnimateLatency.setAdapter(adapterAnimateLatency);
        for (int i = 0; i < latencyOptions.length; i++) {
            if (latency.equals(latencyOptions[i])) {
                this.spAnimateLatency.setSelection(i);
                break;
            }
        }
        this.spAnimateLatency.setOnItemSelectedListener(this);


        ArrayAdapter<String> adapterRecogFontSize = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, fontSizeOptions);
        this.spRecogFontSize = root.findViewById(R.id.spRecogFontSize);
        this.spRecogFontSize.setPrompt("");
        this.spRecogFontSize.setAdapter(adapterRecogFontSize);
        this.spRecogFontSize.setSelection(recogFontSize);
        this.spRecogFontSize.setOnItemSelectedListener(this);
        // The font-size spinner, its label, its seek bar and the debug button all start hidden;
        // only the seven-tap toggle in onClick shows or hides the spinner, label and button
        // together.
        this.spRecogFontSize.setVisibility(View.INVISIBLE);

        this.switchHighlight = root.findViewById(R.id.switchHighlight);
        this.switchHighlight.setChecked(highlight);
        this.switchHighlight.setOnCheckedChangeListener(this);

        this.switchHighlightSolve = root.findViewById(R.id.switchHighlightSolve);
        this.switchHighlightSolve.setChecked(highlightSolve);
        this.switchHighlightSolve.setOnCheckedChangeListener(this);

        this.seekBarRecogFontSize = root.findViewById(R.id.seekBarRecogFontSize);
        this.seekBarRecogFontSize.setVisibility(View.INVISIBLE);

        this.textSettingItemFontSize = root.findViewById(R.id.textSettingItemFontSize);
        this.textSettingItemFontSize.setVisibility(View.INVISIBLE);

        this.textSolveSeqOpenDialog = root.findViewById(R.id.textSolveSeqOpenDialog);
        this.textSolveSeqOpenDialog.setOnClickListener(this);

        this.textSolveSeqDesc = root.findViewById(R.id.textSolveSeqDesc);
        // Turns the stored "A,B,C" into the display form "A=>B=>C".
        this.textSolveSeqDesc.setText(solveMethods.replace(",", "=>"));
        this.textSolveSeqDesc.setOnClickListener(this);

        this.btnRecogDebug = root.findViewById(R.id.btnRecogDebug);
        this.btnRecogDebug.setVisibility(View.INVISIBLE);
        this.btnRecogDebug.setOnClickListener(this);

        this.textVipInfo = root.findViewById(R.id.textVIPInfo);
        this.textVipInfo.setOnClickListener(this);

        this.textVipInfoRefresh = root.findViewById(R.id.textVIPInfoRefresh);
        this.textVipInfoRefresh.setOnClickListener(this);

        this.textSubHelp = root.findViewById(R.id.textSubHelp);

        this.imgVip = root.findViewById(R.id.imgVIP);

        root.findViewById(R.id.textAppVersion).setOnClickListener(this);

        // Runs after textVipInfo, textSubHelp and imgVip are assigned, since updateVipInfo writes
        // to all three.
        updateVipInfo();

        /** 获取应用版本 */
        this.textAppVersion = root.findViewById(R.id.textAppVersion);
        String versionName = getAppVersionName(getContext());
        Log.d(logTag, "###### Version name: " + versionName);
        this.textAppVersion.setText(versionName);

        root.findViewById(R.id.textBtnPrivacyPolicy).setOnClickListener(this);

        root.findViewById(R.id.imageButtonSSD).setOnClickListener(this);
        root.findViewById(R.id.imageButtonVIPInfo).setOnClickListener(this);
        root.findViewById(R.id.imageButtonPP).setOnClickListener(this);

        return root;
    }

    public void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives the HMS update-check result and reports it through the fragment it holds, storing
     * upgrade data into that fragment's upgradeInfo field.
     */
    public static class UpdateCallBack implements CheckUpdateCallBack {
        public SettingsFragment fragment;

        public UpdateCallBack(SettingsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onUpdateInfo(Intent intent) {
            // A null intent produces no toast at all; otherwise the presence of an ApkUpgradeInfo
            // under "updatesdk_update_info" is the only thing that decides between the two
            // messages.
            if (intent != null) {
                intent.getIntExtra("status", -99);
                intent.getIntExtra("failcause", -99);
                intent.getStringExtra("failreason");
                Serializable info;
                info = intent.getSerializableExtra("updatesdk_update_info");

                if (info instanceof ApkUpgradeInfo) {
                    //有更新，获取到更新信息
                    fragment.upgradeInfo = (ApkUpgradeInfo) info;
                    Log.i("MainUpdateCallBack.onUpdateInfo", "######" + "检测到有新版本，请去华为应用市场更新");
                    fragment.showToast("检测到有新版本，请去华为应用市场更新");
                } else {
                    String msg = "已是最新版本";
                    Log.i("MainUpdateCallBack.onUpdateInfo", "######" + msg);
                    fragment.showToast(msg);
                }
             }
        }

        @Override
        public void onMarketInstallInfo(Intent intent) {
            Log.e("AppUpdateManager", "###### info not instanceof ApkUpgradeInfo");
        }

        @Override
        public void onMarketStoreError(int i) {
            Log.e("AppUpdateManager", "###### onMarketStoreError");
        }

        @Override
        public void onUpdateStoreError(int i) {
            Log.e("AppUpdateManager", "###### onUpdateStoreError");
        }
    }

    /**
     * Asynchronous; the outcome arrives later in UpdateCallBack, which needs getActivity() to be
     * non-null here.
     */
    public void checkAppUpdate() {
        JosApps.getAppUpdateClient(getActivity()).checkAppUpdate(getActivity(), new UpdateCallBack(this));
    }

    /**
     * Reflects the shared PurchaseState singleton into the VIP views and returns whether the user
     * is VIP; a VIP named X expiring on Y shows "X(Y到期)" with the badge visible, anyone else sees
     * "购买" with the badge hidden.
     */
    public boolean updateVipInfo() {
        PurchaseState ps = PurchaseState.INSTANCE;
        if (ps.isVip) {
            String summary = String.format("%s(%s到期)", ps.vipName, ps.expireDate);
            this.textVipInfo.setText(summary);
            this.textSubHelp.setVisibility(View.VISIBLE);
            this.textSubHelp.setTextColor(Color.DKGRAY);
            this.imgVip.setVisibility(View.VISIBLE);
            return true;
        }

        // Both the non-VIP path and the not-logged-in error code end with the same "购买" text.
        String summary = "购买";
        int error = ps.errorCode;
        this.textVipInfo.setText(summary);
        if (error == OrderStatusCode.ORDER_HWID_NOT_LOGIN) {
            this.textVipInfo.setText(summary);
        }
        this.textSubHelp.setVisibility(View.VISIBLE);
        this.textSubHelp.setTextColor(Color.DKGRAY);
        this.imgVip.setVisibility(View.INVISIBLE);
        return false;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        Log.d(logTag, "###### onActivityResult. requestCode");
        // 1680 is the request code passed with PurchaseActivity in onClick; only an OK result from
        // that screen refreshes the VIP views, and other codes or results are ignored.
        switch (requestCode) {
            case 1680:
                if (resultCode != Activity.RESULT_OK) return;
                Log.d(logTag, "###### onActivityResult. requestCode=" + requestCode + ", resultCode=" + resultCode);
                updateVipInfo();
        }
    }

    @Override
    public void onSolveMethodsChanged(List<String> solveSeq) {
        this.solveMethods = "";
        for (String item : solveSeq) {
            this.solveMethods += (item + ',');
        }
        if (this.solveMethods.length() > 0) {
            this.solveMethods = this.solveMethods.substring(0, this.solveMethods.length() - 1);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("solve.methods", this.solveMethods);
        editor.apply();

        this.textSolveSeqDesc.setText(this.solveMethods.replace(",", "=>"));

        Toast.makeText(getContext(), "保存成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the two switches registered in onCreateView reach here; each writes its current
        // state under the same key it was read from.
        if (buttonView.getId() == R.id.switchHighlight) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("enable.highlight", this.switchHighlight.isChecked());
            editor.apply();
        } else if (buttonView.getId() == R.id.switchHighlightSolve) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("enable.highlight.solve", this.switchHighlightSolve.isChecked());
            editor.apply();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnRecogDebug) {
            // Clicks on the same view within one second of the last accepted one are dropped, so
            // repeated taps cannot open the camera twice.
            if (ActionThrottle.isThrottled(v.getId(), 1000L)) {
                return;
            }

            // The camera is opened only to test availability and is released at once, leaving it
            // free for the activity started next. A busy camera or a refused permission throws,
            // which ends in the toast below as well.
            Camera camera = null;
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                camera = null;
            }
            if (camera != null) {
                camera.release();
                Intent intent = new Intent(getContext(), PhotographActivity.class);
                intent.putExtra("type", CameraView.TYPE_RECOG_DEBUG);
                startActivity(intent);
            } else {
                Toast.makeText(getContext(),"当前设备不支持后置摄像头",Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.textSettings) {
            // Counts taps that each come less than 500 ms after the previous one; for taps at 0,
            // 300, 600, 900, 1200, 1500 and 1800 ms the seventh toggles the hidden debug controls
            // and the counter resets.
            long now = System.currentTimeMillis();
            if (now - this.lastTapTime < 500) {
                this.tapCount++;
                this.lastTapTime = System.currentTimeMillis();
                if (this.tapCount >= 7) {
                    this.tapCount = 0;
                    this.lastTapTime = 0;
                    if (this.btnRecogDebug.getVisibility() == View.VISIBLE) {
                        this.btnRecogDebug.setVisibility(View.INVISIBLE);
                        this.textSettingItemFontSize.setVisibility(View.INVISIBLE);
                        this.spRecogFontSize.setVisibility(View.INVISIBLE);
                    } else {
                        this.btnRecogDebug.setVisibility(View.VISIBLE);
                        this.textSettingItemFontSize.setVisibility(View.VISIBLE);
                        this.spRecogFontSize.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                this.tapCount = 1;
                this.lastTapTime = System.currentTimeMillis();
            }
        } else if (v.getId() == R.id.textSolveSeqOpenDialog || v.getId() == R.id.textSolveSeqDesc
                || v.getId() == R.id.imageButtonSSD) {
            if (ActionThrottle.isThrottled(v.getId(), 1000L)) {
                return;
            }
            // 将字符串用逗号分割
            String[] methodsArray = solveMethods.split(",");
            // 将字符串数组转换成 List 对象
            List<String> initialItems = new ArrayList<>();
            for (String item : methodsArray) {
                if (item != null && !item.isEmpty()) {
                    initialItems.add(item);
                }
            }

            // Passing this fragment as the listener routes the saved order back to
            // onSolveMethodsChanged.
            SolveMethodDialog dialog = new SolveMethodDialog(getContext(), initialItems, this);
            dialog.dialog.getWindow().setContentView(dialog.view);
            DisplayMetrics dm = new DisplayMetrics();
            dialog.dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenHeight = dm.heightPixels;
            dialog.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            dialog.dialog.setCancelable(true);
            dialog.dialog.show();
        } else if (v.getId() == R.id.textVIPInfoRefresh || v.getId() == R.id.textVIPInfo
                || v.getId() == R.id.imageButtonVIPInfo) {
            if (ActionThrottle.isThrottled(v.getId(), 1000L)) {
                return;
            }

            // Refreshes the views first so the label matches PurchaseState before deciding whether
            // to start a purchase.
            updateVipInfo();
            PurchaseState s = PurchaseState.INSTANCE;
            // Only when status is 0 is a purchase requested and PurchaseActivity started; its
            // result comes back through onActivityResult with code 1680.
            if (s.status == 0) {
                s.requestPurchase();
                Intent intent = new Intent(getContext(), PurchaseActivity.class);
                intent.putExtra("type", "purchase");
                startActivityForResult(intent, 1680);
            }
        } else if (v.getId() == R.id.textAppVersion) {
            // A longer three-second window here keeps repeated taps on the version label from
            // starting overlapping update checks.
            if (ActionThrottle.isThrottled(v.getId(), 3000L)) {
                return;
            }
            checkAppUpdate();
        } else if (v.getId() == R.id.textBtnPrivacyPolicy || v.getId() == R.id.imageButtonPP) {
            // The dialog is built on each click with a title and an asset name and is shown
            // without any throttle.
            LicenseDialog dialog = new LicenseDialog(getContext(), "隐私政策", "privacy_policy.skytxt");
            dialog.show();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the spinners registered in onCreateView reach this method; each branch ignores its
        // first callback, then saves the chosen value.
        if (parent.getId() == R.id.spMinDigits) {
            if (skipFirstMinDigitsSelection) {
                skipFirstMinDigitsSelection = false;
                return;
            }
            // position indexes the same array the adapter was built from, so it always maps to a
            // valid option.
            String selectedItem = minDigitsOptions[position];
            // 在这里处理选中的选项
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("min.digits", selectedItem);
            editor.apply();
        } else if (parent.getId() == R.id.spAnimateLatency) {
            if (skipFirstLatencySelection) {
                skipFirstLatencySelection = false;
                return;
            }
            String selectedItem = latencyOptions[position];
            // 在这里处理选中的选项
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("animate.latency", selectedItem);
            editor.apply();
        } else if (parent.getId() == R.id.spRecogFontSize) {
            if (skipFirstFontSizeSelection) {
                skipFirstFontSizeSelection = false;
                return;
            }
            // 在这里处理选中的选项
            SharedPreferences.Editor editor = prefs.edit();
            // The row index itself is stored, matching how onCreateView restores it with
            // setSelection.
            editor.putInt("recog.font.size", position);
            editor.apply();
        }
    }

    /**
     * Returns the installed package's version name, or "" when the name is null or empty or the
     * lookup throws, in which case the exception is logged.
     */
    private String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("getAppVersionName", "Exception", e);
        }
        return versionName;
    }
    /**
     * Timestamp in milliseconds of the last counted title tap; 0 after a completed seven-tap run
     * so the next tap always starts a fresh count.
     */
    public long lastTapTime = 0;
    /**
     * Number of consecutive quick title taps in the current run.
     */
    public int tapCount = 0;
}
