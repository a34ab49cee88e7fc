/*
 * Runs the magazine shelf screen. It reads a catalog of issues from magazines.js in the app's
 * files directory, turns each issue into a CourseInfo and shows them in a grid that a year spinner
 * filters. It also shows a summary panel for the selected issue and a detail popup. A tap is
 * routed by the issue's state: buy through BillingManager, download through InstallDownloadTask
 * and then unzip through UnzipTask, or open the reader. The two callback classes move each issue
 * through "Downloading", "Unziping" and "Installed" on the shared static list and mirror every
 * change in the adapter and summary. DiscoveryApplication.pathsByKey is a busy flag: while it
 * holds any key, new downloads and the my-magazines screen are refused.
 */
package com.dorlavel.discovery;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.dorlavel.discovery.HamiPass.AuthCS;
import com.dorlavel.discovery.HamiPass.HamiPassRecord;
import com.dorlavel.discovery.Object.Mag;
import com.dorlavel.discovery.adapter.MagAdapter;
import com.dorlavel.discovery.download.DownloadListener;
import com.dorlavel.discovery.download.InstallDownloadTask;
import com.dorlavel.discovery.download.UnzipTask;
import com.dorlavel.discovery.model.CourseInfo;
import com.dorlavel.mgz.live.R;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the view references, the catalog list and the selection state that the inner callbacks and
 * listeners read and change. purchaseManager exists only once onStart has run, so the purchase
 * paths, onActivityResult and onDestroy all depend on onStart having come first.
 */
public class MainActivity extends AppCompatActivity implements Serializable {

    /**
     * Receives the UnzipTask events for one issue id. On success it marks the issue Installed and
     * opens it; on failure it offers a dialog whose button rolls the status back.
     */
    private class UnzipCallback implements DownloadListener {
        /**
         * Compared with CourseInfo.startTime to find the matching catalog entries.
         */
        private String magId;

        public UnzipCallback(String magId) {
            this.magId = magId;
        }

        @Override
        public void onProgress(int n) {
            Log.d("安裝進度", "安裝中" + n + "%");
            // n is passed to the adapter unchanged, once for each entry whose startTime matches
            // the id.
            for (CourseInfo course: MainActivity.allMagazines) {
                if (course.startTime.equals(magId)) { magAdapter.setProgress(n, magId); }
            }
        }

        @Override
        public void onTaskStart() {
            Log.d("Unzip", "準備進行解壓縮安裝");
            // Keeps pathsByKey non-empty for as long as the unzip runs, so startDownload and the
            // my-magazines menu item refuse to start anything else. Only the presence of a key is
            // tested elsewhere in this class, never its value.
            DiscoveryApplication.pathsByKey.put("Unzip", "Mag");
        }
        @Override
        public void onFinish(boolean success) {
            // The detail popup is hidden whatever the outcome.
            popupLayout.setVisibility(View.GONE);
            if (success) {
                Log.d("安裝進度", "完成");
                for (CourseInfo course: MainActivity.allMagazines) {
                    if (course.startTime.equals(magId)) {
                        course.remark = "Installed";
                        magAdapter.setStatus(magId, "Installed");
                    }
                    // This check is separate from the id check so that the summary panel is
                    // redrawn from whichever entry is currently selected, and its button image
                    // follows the new remark.
                    if (course.startTime.equals(selectedMagId)) { MainActivity.this.showMagazineSummary(course); }
                }
                // The busy key is removed before openMagazine, so the shelf is free again by the
                // time the reader starts.
                DiscoveryApplication.pathsByKey.remove("Unzip");
                openMagazine(magId);

            } else {
                Log.d("安裝進度", "解壓縮失敗");
                // No dialog is built on an activity that is already finishing. The busy key below
                // is still removed in that case.
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage("請確認您有足夠的儲存空間，網路連線正常，再重新下載安裝。").
                            setTitle("安裝失敗");
                    builder.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // For the id "1601" only the adapter's status goes back to "Free", and
                            // the entry's remark is not touched. For every other id both the
                            // remark and the adapter go back to "Purchased", so the item can be
                            // downloaded again.
                            if (magId.equals("1601")) {
                                magAdapter.setStatus(magId, "Free");
                            } else {
                                for (CourseInfo course: allMagazines) {
                                    if (course.startTime.equals(magId)) {
                                        course.remark = "Purchased";
                                        magAdapter.setStatus(magId, "Purchased");
                                    }
                                    if (course.startTime.equals(selectedMagId)) { MainActivity.this.showMagazineSummary(course); }
                                }
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
                // The key is cleared right after the dialog is shown, not when it is closed, so a
                // new download can start while the dialog is still open.
                DiscoveryApplication.pathsByKey.remove("Unzip");
            }
        }
    }

    /**
     * Receives the InstallDownloadTask events for one issue id. Start marks the issue Downloading,
     * success marks it Unziping and chains straight into startInstall, and failure offers a dialog
     * that rolls the status back.
     */
    private class DownloadCallback implements DownloadListener {
        private String magId;

        public DownloadCallback(String magId) {
            this.magId = magId;
        }

        @Override
        public void onProgress(int n) {
            // Progress goes to the adapter once for each entry whose startTime matches the id.
            for (CourseInfo course: MainActivity.allMagazines) {
                if (course.startTime.equals(magId)) {
                    magAdapter.setProgress(n, magId);
                    Log.d("progress", n + "");
                }
            }
        }

        @Override
        public void onTaskStart() {
            // Sets the busy key for the download. As with the unzip key, only its presence matters
            // to the isEmpty checks.
            DiscoveryApplication.pathsByKey.put("Download", "MAG");
            for (CourseInfo course: MainActivity.allMagazines) {
                if (course.startTime.equals(magId)) {
                    course.remark = "Downloading";
                    magAdapter.setStatus(magId, "Downloading");
                }
                // Redraws the summary for the selected entry so that its button shows the loading
                // image when the selected issue is the one downloading.
                if (course.startTime.equals(selectedMagId)) { MainActivity.this.showMagazineSummary(course); }
            }

        }
        @Override
        public void onFinish(boolean success) {
            if (success) {
                for (CourseInfo course: MainActivity.allMagazines) {
                    if (course.startTime.equals(magId)) {
                        course.remark = "Unziping";
                        magAdapter.setStatus(magId, "Unziping");
                    }
                    if (course.startTime.equals(selectedMagId)) { MainActivity.this.showMagazineSummary(course); }
                }
                // The download key is removed before startInstall, and UnzipCallback.onTaskStart
                // then puts its own "Unzip" key.
                DiscoveryApplication.pathsByKey.remove("Download");
                startInstall(magId);
            } else {
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("請先確認您的網路連線正常，再重新下載安裝。").
                        setTitle("下載失敗");
                    builder.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Same rollback rule as in the unzip failure path: "1601" only resets
                            // the adapter to "Free", and any other id resets both remark and
                            // adapter to "Purchased".
                            if (magId.equals("1601")) {
                                magAdapter.setStatus(magId, "Free");
                            } else {
                            for (CourseInfo course: allMagazines) {
                                if (course.startTime.equals(magId)) {
                                    course.remark = "Purchased";
                                     magAdapter.setStatus(magId, "Purchased");
                                }
                                if (course.startTime.equals(selectedMagId)) { MainActivity.this.showMagazineSummary(course); }
                            }
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
                // On failure the busy entry is cleared once the dialog is shown, or at once if this
                // screen has been left. Closing the dialog rolls the status back so the item can be
                // downloaded again.
                DiscoveryApplication.pathsByKey.remove("Download");
            }
        }
    }

    /**
     * Created lazily in onStart and used by the buy paths through launchPurchase and consumeSku.
     * Its helper is disposed in onDestroy and receives results in onActivityResult.
     */
    BillingManager purchaseManager;

    public String appName;
    public String filesPath;
    public CourseInfo lastMagazine;
    /**
     * Static, so every instance shares it, and it is reassigned on each onCreate. The callbacks,
     * the click routing and openMagazine all look entries up in it by startTime.
     */
    public static ArrayList<CourseInfo> allMagazines;
    /**
     * The same list object that onCreate copies into allMagazines. It is null when loadMagazines
     * fails to read the catalog.
     */
    public ArrayList magazines;
    /**
     * Cleared at the start of every loadMagazines run and then refilled with the entries labelled
     * "Purchased" or "Free", whether or not they are installed.
     */
    public static ArrayList purchasedMagazines = new ArrayList();
    /**
     * Set to true only by checkFreeStatus, when a free issue's directory exists.
     */
    public boolean hasFreeInstalled = false;
    public MagAdapter magAdapter;
    /**
     * Set to 1 whenever the instructions menu item is chosen.
     */
    public int pendingAction = 1;
    /**
     * Set by showMagazineSummary. The callbacks test it to decide whether the summary needs
     * redrawing, and the about button reopens the popup for it.
     */
    public String selectedMagId;
    /**
     * The remark the summary panel was last drawn with. The status button's listener switches on
     * this value, not on the entry's current remark.
     */
    public String selectedStatus;
    /**
     * Written by loadHamiPassSetting. When true, loadMagazines gives the last six paid issues the
     * "hamipass" label, and sendHamiPassRecord starts its background calls.
     */
    public boolean isHamiPass = false;
    /**
     * Set to true only when the stored setting is "notHamiPass". onCreate reads it to decide
     * whether to show the promotion dialog.
     */
    public boolean showHamiPassDialog = false;

    RecyclerView magList;
    public ConstraintLayout popupLayout;
    ImageView popupStatusButton;
    ImageButton closePopupButton;
    ImageView popupCover;
    TextView popupTitle;
    TextView popupTitleEn;
    TextView popupInfo;
    TextView popupSummary;
    TextView popupPrice;
    ImageView newStatusButton;
    ImageView menuButton;
    ImageView aboutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before loadMagazines, because loadMagazines calls
        // showMagazineSummary, which looks up the summary views.
        setContentView(R.layout.main_new);
        // filesPath must be set before loadMagazines, because the check*Status methods build each
        // issue's directory path from it.
        filesPath = getFilesDir().toString();
        appName = getString(R.string.app_name);
        Fabric.with(this, new Kit[0]);
        magazines = loadMagazines();
        // From here on, magazines and allMagazines refer to the same list.
        allMagazines = magazines;

        magList = (RecyclerView) findViewById(R.id.mag_list);
        menuButton  = findViewById(R.id.btn_menu);
        Spinner spinner = (Spinner) findViewById(R.id.mag_list_spinner);

        List<String> magYear = new ArrayList<>();
        for(CourseInfo course: allMagazines) {
            // Builds one label per distinct year, in catalog order. Reversing puts the last year
            // first, for example catalog years 2016, 2017 give the labels 2017 and then 2016.
            if (!magYear.contains(course.getYear().toString() + "年雜誌列表")) {
                magYear.add(course.getYear().toString() + "年雜誌列表");
            }
        }
        Collections.reverse(magYear);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, magYear);
        spinner.setAdapter(dataAdapter);

        closePopupButton = (ImageButton) findViewById(R.id.btn_close_pop);
        popupCover = (ImageView) findViewById(R.id.mag_pop_img);
        popupInfo = (TextView) findViewById(R.id.mag_information);
        popupTitle = (TextView) findViewById(R.id.mag_pop_title);
        popupTitleEn = (TextView) findViewById(R.id.mag_pop_title_en);
        popupSummary = (TextView) findViewById(R.id.mag_pop_summary);
        popupPrice = (TextView) findViewById(R.id.mag_pop_price);
        popupStatusButton = (ImageView) findViewById(R.id.btn_pop_status);

        // Turns off item animations, so the frequent status and progress updates redraw without
        // them.
        magList.setItemAnimator(null);

        aboutButton  = findViewById(R.id.btn_about_new);
        ImageButton closeButton  = findViewById(R.id.btn_close);
        Button cancelTest  = findViewById(R.id.cancelTest);
        popupLayout = (ConstraintLayout) findViewById(R.id.mag_pop_information);

        // By now loadMagazines has drawn the summary for the last catalog entry, so selectedMagId
        // already holds that entry's id when the adapter is built.
        magAdapter = new MagAdapter(allMagazines, selectedMagId);
        // The number of grid columns comes from a string resource. A value that is not an integer
        // throws NumberFormatException here.
        int mainItem = Integer.parseInt(getResources().getString(R.string.main_item));
        StaggeredGridLayoutManager staggeredLayoutManager = new StaggeredGridLayoutManager(mainItem,StaggeredGridLayoutManager.VERTICAL);
        magList.setLayoutManager(staggeredLayoutManager);
        magList.setAdapter(magAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = parent.getItemAtPosition(position).toString();
                // The year is taken from the first four characters of the label, for example
                // "2017年雜誌列表" gives 2017. This relies on four-digit years.
                magAdapter.setYear(Integer.parseInt(item.substring(0, 4)));
                magList.scrollToPosition(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        magAdapter.setOnMagClickListener(new MagAdapter.OnMagClickListener() {
            @Override
            public void onMagClick(int position, CourseInfo course) {
                // The HamiPass record is sent on every tap, before any routing. It does nothing
                // unless isHamiPass is set.
                sendHamiPassRecord();
                // For an installed issue, the presence of install.zip in its directory decides the
                // path. If the file is still there, the item is reset to "Purchased" and closing
                // the dialog starts a fresh download. If it is absent, the issue opens.
                if (course.remark == "Installed") {
                    if (!isZipMissing(course.startTime)) {
                        magAdapter.setStatus(course.startTime, "Purchased");
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("下載安裝程序失敗，請您重新下載安裝。").
                                setTitle("下載失敗");
                        builder.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MainActivity.this.startDownload(course);
                            }
                        });
                        builder.create().show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("是否現在閱讀").
                                setTitle("進入課程");
                        builder.setPositiveButton("開始閱讀", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                openMagazine(course.startTime);
                            }
                        });
                        builder.setNegativeButton("取消訂閱", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                purchaseManager.consumeSku(course.name);
                            }
                        });
                        openMagazine(course.startTime);
                    }
                } else if (course.remark == "None") {
                    // An issue that is not owned shows the detail popup with the buy button.
                    MainActivity.this.showPopupFor(course.startTime);
                } else if (course.remark == "Purchased" || course.remark == "Free" || course.remark == "hamipass") {
                    // Owned, free and hamipass issues that are not yet installed go straight to
                    // startDownload, which itself refuses while another job is busy.
                    MainActivity.this.startDownload(course);
                }
            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens unless a summary has been drawn, since selectedMagId stays null
                // until then.
                if (selectedMagId != null) {
                    MainActivity.this.showPopupFor(selectedMagId);
                }
               sendHamiPassRecord();
            }
        });

        closePopupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupLayout.setVisibility(View.GONE);
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.showPopup(view);
            }
        });

        // show the news dialog unless the user chose not to see it again
        SharedPreferences spNew = getSharedPreferences("newsDialog", MODE_PRIVATE);
        String newsView = spNew.getString("news201805", "");
        // The stored value defaults to empty, so the dialog appears until its checkbox has stored
        // "dontShow".
        if (!newsView.equals("dontShow")) {
            showNewsDialog();
        }

        // offer the HamiPass promotion to users marked as not HamiPass
        if (showHamiPassDialog && appName.equals("CNN互動英語")) {showHamiPassDialog();}

        // This notice exists only for that app name, and it has its own preference file and "don't
        // show again" key.
        if (appName.equals("Discovery互動英語")) {
            SharedPreferences spEOS = getSharedPreferences("DCEstopDialog", MODE_PRIVATE);
            String estop = spEOS.getString("DCEstop", "");
            if (!estop.equals("dontShow")) {
                showDcEstopDialog();
            }
        }
    }

    /**
     * Each toggle of the checkbox writes the preference at once, not when OK is pressed. The
     * listener is attached after show(), but it is bound to the same inflated view, so it still
     * takes effect.
     */
    private void showNewsDialog() {
        SharedPreferences.Editor e = getSharedPreferences("newsDialog", MODE_PRIVATE).edit();
        AlertDialog.Builder newUpdate = new AlertDialog.Builder(this);
        View viewUpdate = getLayoutInflater().inflate(R.layout.dont_show_again,null);
        CheckBox dontShowUpdate = viewUpdate.findViewById(R.id.check_box_dont_show);
        newUpdate.setTitle(appName + "全新改版！").
                setMessage("現正提供一期雜誌完整版免費試閱，請立即到「我的書櫃」裡下載閱讀喔！")
                .setIcon(R.mipmap.app_icon);
        newUpdate.setView(viewUpdate);
        newUpdate.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        newUpdate.create().show();
        dontShowUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (compoundButton.isChecked()) {
                    e.putString("news201805", "dontShow");
                    e.apply();
                } else {
                    e.putString("news201805", "show");
                    e.apply();
                }
            }
        });
    }

    /**
     * Works like showNewsDialog but writes the "DCEstop" key in the "DCEstopDialog" preferences
     * that onCreate checks.
     */
    private void showDcEstopDialog() {
        SharedPreferences.Editor dcEstop = getSharedPreferences("DCEstopDialog", MODE_PRIVATE).edit();
        AlertDialog.Builder newUpdate = new AlertDialog.Builder(this);
        View viewUpdate = getLayoutInflater().inflate(R.layout.dont_show_again,null);
        CheckBox dontShowUpdate = viewUpdate.findViewById(R.id.check_box_dont_show);
        newUpdate.setMessage("感謝您對《Discovery互動英語》的支持，由於頻道中許多節目是合作或委外製作，版權並非Discovery頻道所有，故無法順利取得授權，也因此教學內容受到了限制，無法滿足讀者全方面的需求。自2018年1月起將停止更新雜誌，也無法再購買新刊，但原購買雜誌仍可維持閱讀功能，如有問題請來信詢問：support@publisher.example，謝謝。")
                .setTitle("《Discovery互動英語》已於2017年11月發行最後一刊。").setIcon(R.mipmap.app_icon);
        newUpdate.setView(viewUpdate);
        newUpdate.setPositiveButton("了解",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        newUpdate.create().show();
        dontShowUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (compoundButton.isChecked()) {
                    dcEstop.putString("DCEstop", "dontShow");
                    dcEstop.apply();
                } else {
                    dcEstop.putString("DCEstop", "show");
                    dcEstop.apply();
                }
            }
        });
    }

    /**
     * Both buttons only dismiss the dialog, and nothing is stored, so it appears on every onCreate
     * while the setting is "notHamiPass".
     */
    private void showHamiPassDialog() {
        AlertDialog.Builder newUpdate = new AlertDialog.Builder(this);
        newUpdate.setMessage("中華電信用戶HamiPass專屬優惠6期免費！\n\n詳情請見 :\n https://pass.emome.net/change.do")
                .setTitle("HamiPass獨享");
        newUpdate.setPositiveButton("了解", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setNegativeButton("先不用", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        newUpdate.create().show();
    }

    /**
     * Inflates the toolbar menu at the anchor view. The listener returns true for the two items it
     * handles and false for any other item.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.toolbar_menu,popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                switch(id){
                    case R.id.btn_explanation:
                        pendingAction = 1;
                        openInstructions();
                        return true;

                    case R.id.btn_my_mag:
                        // The my-magazines screen opens only while no download or unzip key is
                        // present. Otherwise the user is asked to wait.
                        if (DiscoveryApplication.pathsByKey.isEmpty()) {
                            Intent intent = new Intent(MainActivity.this, MyMagListActivity.class);
                            MainActivity.this.startActivity(intent);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage("已有雜誌正在下載當中，請稍後。").
                                    setTitle("請稍後");
                            builder.setPositiveButton("了解",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }

                        return true;

                }
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        // The null check creates the billing manager and starts its setup only once per activity
        // instance, even though onStart runs on every return to the screen.
        if (purchaseManager == null) {
            purchaseManager = new BillingManager(this);
            purchaseManager.startSetup();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Relies on onStart having created purchaseManager. The helper is set to null afterwards,
        // whether or not it was disposed.
        if (purchaseManager.helper != null) {
            purchaseManager.helper.dispose();
        }
        purchaseManager.helper = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation before finishing and is consumed here; other keys go on to the
        // system.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("確定要離開？").
                    setTitle("離開");
            builder.setPositiveButton("離開", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    MainActivity.this.finish();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { }
            });
            builder.create().show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called by onPurchased when lastMagazine's product id matches. Its body is empty, so the call
     * has no effect.
     */
    public void onMagazinePurchased(String productId) {
    }


    public void startDownload(final CourseInfo course) {
        // Allows one job at a time. The task gets the issue id, its token (endTime), a
        // DownloadCallback for the same id, the files path and the product id. The id is also
        // passed to execute.
        if (DiscoveryApplication.pathsByKey.isEmpty()) {
            InstallDownloadTask downloadTask = new InstallDownloadTask(course.startTime, course.endTime, new DownloadCallback(course.startTime), filesPath, course.name);
            downloadTask.execute(course.startTime);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("已有雜誌正在下載當中，請稍後。").
                    setTitle("請稍後");
            builder.setPositiveButton("了解",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    public void startInstall(String magID) {
        // The archive is extracted into the same directory that the check methods and
        // isZipMissing look at.
        String magPath = filesPath + "/mag" + magID;
        // The UnzipCallback for the same id carries on from here: on success it marks the entry
        // Installed and opens it, and on failure it rolls the entry back.
        UnzipTask unzipTask = new UnzipTask("install.zip", magPath, new UnzipCallback(magID));
        unzipTask.execute();
    }

    public void showPopupFor(String pMagId) {
        String productId = "";
        // Fills the popup from the entry whose startTime matches. If no entry matches, productId
        // stays empty, and that empty id would reach launchPurchase.
        for (CourseInfo course: allMagazines) {
            if (pMagId.equals(course.startTime)) {
                // For example, year 2017, month 5 and num 3 give "2017年5月 第3期". The same format is
                // used in openMagazine and showMagazineSummary.
                String information = course.year + "年" + course.month +"月 第" + course.num + "期";
                Glide.with(this).load(course.status).into(popupCover);
                popupInfo.setText(information);
                popupTitle.setText(course.avatar);
                popupTitleEn.setText(course.description);
                popupSummary.setText(course.type);
                popupPrice.setText("雜誌單期價格 : " + course.level);
                productId = course.name;
                // The buy button is only made visible here, for an unowned entry. The app-name
                // check below hides it again afterwards, whatever the state.
                if (course.remark.equals("None")) {
                    popupStatusButton.setVisibility(View.VISIBLE);
                }
            }
        }
        popupLayout.setVisibility(View.VISIBLE);
        // A final copy is needed so the listener can capture it. The listener is replaced on every
        // call, so it always buys the product last shown.
        final String finalProductId = productId;
        popupStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchaseManager.launchPurchase(finalProductId);
                popupLayout.setVisibility(View.GONE);
            }
        });

        if (appName.equals("Discovery互動英語")) {
            popupStatusButton.setVisibility(View.GONE);
        }
    }

    public void openMagazine(String pMagId) {
        Intent inputIntent;

        // Starts the reader for each entry whose startTime equals the id. The extras carry the id,
        // the product id, the display title and the token.
        for(CourseInfo course: allMagazines) {
            if(course.startTime.equals(pMagId)) {
                inputIntent = new Intent(this, SectionMain.class);
                inputIntent.putExtra("magID", course.startTime);
                inputIntent.putExtra("productID", course.name);
                inputIntent.putExtra("infoTitle", course.year + "年" + course.month +"月 第" + course.num + "期" );
                inputIntent.putExtra("token", course.endTime);
                this.startActivity(inputIntent);
                // Replaces the default activity transition with a fade in and fade out.
                this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    /**
     * This builds one CourseInfo per entry in magazines.js. startTime holds the magazine id, name
     * holds the product id, endTime holds the token, status holds the cover file
     * path and remark holds the state.
     */
    private ArrayList loadMagazines() {
        // The HamiPass setting must be loaded first, because isHamiPass decides below which issues
        // get the "hamipass" label.
        loadHamiPassSetting();
        purchasedMagazines.clear();
        File file = new File(getFilesDir() + "/magazines.js");
        Gson gson = new Gson();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            // Gson maps the whole JSON array into Mag objects. A read failure of any kind,
            // including a missing file, ends in the IOException handler, and the method then
            // returns null.
            Mag[] magazines = gson.fromJson(reader, Mag[].class);
            reader.close();
            ArrayList arrayCourses = new ArrayList<>();
            CourseInfo lastMagazine = null;
            int index = 0;
            for (Mag mag: magazines) {
                CourseInfo course = new CourseInfo();
                String productId = mag.productId;
                String magID = mag.magID();
                course.name = productId;
                course.startTime = magID;
                course.year = mag.year;
                course.num = mag.num;
                course.month = mag.month;
                // Points at the cover image stored under files/cover, named by product id. Glide
                // loads it later from this path.
                course.status = getFilesDir() + "/cover/" + productId + ".jpg";
                course.level = mag.price;
                course.type = mag.summary;
                course.avatar = mag.title;
                course.description = mag.titleEn;
                course.enabled = mag.isFree;
                String remark = null;
                if (course.enabled) {
                    remark = "Free";
                    course.endTime = "Free";
                } else {
                    // index counts the entries already processed, so this matches the last six
                    // entries. For example, with 20 entries, indices 14 to 19 qualify when the
                    // user has HamiPass and the issue is not free.
                    if (index >= magazines.length - 6 && isHamiPass) {
                        remark = "hamipass";
                        course.endTime = "hamipass";
                    } else {
                        // Entries that are not free take their label and token from
                        // DiscoveryApplication by product id. A "Purchased" label moves them into
                        // purchasedMagazines below.
                        remark = DiscoveryApplication.labelsByKey.get(productId);
                        course.endTime = DiscoveryApplication.urlsByKey.get(productId);
                    }
                }
                // Each label has its own check, which turns it into "Installed" when the issue's
                // directory exists. Purchased and Free entries are added to purchasedMagazines
                // before that check. Any other label, including null from a missing key, falls to
                // checkNoneStatus.
                if (remark == "Purchased") {
                    course.setRemark(checkPurchasedStatus(magID));
                    purchasedMagazines.add(course);
                } else if (remark == "Free") {
                    course.setRemark(checkFreeStatus(magID));
                    purchasedMagazines.add(course);
                }   else if (remark == "hamipass") {
                    course.setRemark(checkHamiPassStatus(magID));
                } else {
                    course.setRemark(checkNoneStatus(magID));
                }
                arrayCourses.add(course);
                // The pre-increment makes this true only for the final entry, which becomes
                // lastMagazine and is drawn in the summary panel. An empty array leaves
                // lastMagazine unset and returns an empty list.
                if (++index == magazines.length) {
                    lastMagazine = course;
                    this.lastMagazine = lastMagazine;
                    showMagazineSummary(lastMagazine);
                }
            }
            return arrayCourses;
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * The four check methods share one rule: the directory filesPath/mag<id> existing means
     * "Installed", and otherwise the label is kept.
     */
    private String checkPurchasedStatus(String pMagId) {
        File magDir = new File(filesPath + "/mag" + pMagId);
        if (!magDir.exists()) {
            return "Purchased";
        }
        return "Installed";
    }

    private String checkNoneStatus(String pMagId) {
        File magDir = new File(filesPath + "/mag" + pMagId);
        if (!magDir.exists()) {
            return "None";
        }
        return "Installed";
    }

    private String checkFreeStatus(String pMagId) {
        File magDir = new File(filesPath + "/mag" + pMagId);
        if (!magDir.exists()) {
            return "Free";
        }
        // Only the free check records an installed issue in hasFreeInstalled.
        hasFreeInstalled = true;
        return "Installed";
    }

    private String checkHamiPassStatus(String pMagId) {
        File magDir = new File(filesPath + "/mag" + pMagId);
        if (!magDir.exists()) {
            return "hamipass";
        }
        return "Installed";
    }

    /**
     * Redraws the top summary panel and makes this magazine the selection, setting selectedMagId
     * and selectedStatus. It also replaces the status button's listener, which captures this
     * CourseInfo.
     */
    private void showMagazineSummary(final CourseInfo magazine) {
        TextView title = (TextView) findViewById(R.id.new_mag_title_cht);
        TextView descript = (TextView) findViewById(R.id.new_mag_info);
        TextView titleEn = (TextView) findViewById(R.id.new_mag_title_en);
        TextView info = (TextView) findViewById(R.id.new_mag_price);
        ImageView cover = (ImageView) findViewById(R.id.new_magPic);
        newStatusButton = (ImageView) findViewById(R.id.btn_new_status);
        String information = magazine.year + "年" + magazine.month +"月 第" + magazine.num + "期";
        descript.setText(information);
        selectedMagId = magazine.startTime;
        title.setText(magazine.avatar);
        titleEn.setText(magazine.description);
        info.setText("雜誌單期售價 : " + magazine.level);
        Glide.with(this).load(magazine.status).into(cover);
        selectedStatus = magazine.remark;
        // Only the listed labels change the image. "Free" and any other label keep whatever image
        // the button already had. The button is hidden for unowned issues under the Discovery app
        // name, and nothing here makes it visible again.
        if (selectedStatus.equals("None")){
            newStatusButton.setImageResource(R.mipmap.btn_status_buy);
            if (appName.equals("Discovery互動英語")) {
                newStatusButton.setVisibility(View.GONE);
            }
        } else if (selectedStatus.equals("Purchased")) {
            newStatusButton.setImageResource(R.mipmap.btn_status_download);
        } else if (selectedStatus.equals("Installed")) {
            newStatusButton.setImageResource(R.mipmap.btn_status_read);
        } else if (selectedStatus.equals("Downloading")) {
            newStatusButton.setImageResource(R.mipmap.btn_status_loading);
        } else if (selectedStatus.equals("Unziping")) {
            newStatusButton.setImageResource(R.mipmap.btn_status_loading);
        } else if (selectedStatus.equals("hamipass")) {
            newStatusButton.setImageResource(R.mipmap.btn_status_free);
        }
        newStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendHamiPassRecord();
                // "Downloading", "Unziping" and "Free" have no case, so a tap in those states only
                // sends the HamiPass record.
                switch (selectedStatus) {
                    case "None":
                        purchaseManager.launchPurchase(magazine.name);
                        break;
                    case "Purchased":
                    case "hamipass":
                        startDownload(magazine);
                        break;
                    case "Installed":
                        openMagazine(magazine.startTime);
                        break;
                }
            }
        });
    }

    public void onPurchaseCompleted(String productId) {
        // Only lastMagazine is checked here, and its token is cleared.
        if (productId.equals(lastMagazine.name)){
            lastMagazine.remark = "Purchased";
            lastMagazine.endTime = "";
            // Redraws the panel so its button changes from buy to download.
            showMagazineSummary(lastMagazine);
        }
    }

    /**
     * This updates lastMagazine and every list entry with the same product id, stores the auth
     * info as the token, then hides the detail popup.
     */
    public void onPurchased(String productId, String authInfo) {
        if (productId.equals(lastMagazine.name)){
            lastMagazine.remark = "Purchased";
            lastMagazine.endTime = authInfo;
            showMagazineSummary(lastMagazine);
            onMagazinePurchased(productId);
        }

        // Every entry with this product id takes the new label and the auth info. The adapter is
        // only given the token through setToken.
        for (CourseInfo course: allMagazines) {
            if (course.name.equals(productId)) {
                course.remark = "Purchased";
                course.endTime = authInfo;
                magAdapter.setToken(course.startTime, authInfo);
            }
        }
        // The detail popup is closed after a purchase, whichever entry matched.
        popupLayout.setVisibility(View.GONE);
    }

    public boolean isZipMissing(String magId) {
        // Checks the same install.zip name and directory that startInstall unpacks from.
        File zipFile = new File(filesPath + "/mag" + magId + "/install.zip");
        return !zipFile.exists();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The billing helper gets the first chance at every activity result. Only results it does
        // not handle reach the superclass.
        if (purchaseManager.helper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d("onActivityResult", "onActivityResult handled by IABUtil.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void openInstructions(){
        Intent intent = new Intent(this, InstructionActivity.class);
        startActivity(intent);
    }

    public void authenticateHamiPass() {
        // AuthCS.call runs on a new background thread. Nothing here waits for it or reads a
        // result.
        new Thread (new Runnable() {
            @Override
            public void run() {
                AuthCS.call();
            }
        }).start();
    }

    private void loadHamiPassSetting() {
        SharedPreferences sp = getSharedPreferences("setting", MODE_PRIVATE);
        String hamiPassSetting = sp.getString("isHamiPass", "");
        Log.d("isHamiPass", hamiPassSetting);
        // "hamipass" sets isHamiPass. "notHamiPass" clears it and asks onCreate to show the
        // promotion dialog. An empty value, which is the default, or any other value clears both
        // flags.
        if (hamiPassSetting.equals("hamipass")) {
            isHamiPass = true;
        } else if (hamiPassSetting.equals("notHamiPass")) {
            isHamiPass = false;
            showHamiPassDialog = true;
        } else {
            isHamiPass = false;
            showHamiPassDialog = false;
        }
    }

    public void sendHamiPassRecord() {
        // Starts two independent background threads, one for the record and one for
        // authentication, with no order between them. Nothing runs unless isHamiPass is set.
        if (isHamiPass) {
            new Thread (new Runnable() {
                @Override
                public void run() {
                    HamiPassRecord.send();
                }
            }).start();
            authenticateHamiPass();
        }
    }
}
