/*
 * Shows the user's magazines in a staggered grid and acts on a tapped item according to its
 * remark. An installed issue is opened, an issue marked "None" gets an info panel, and a purchased
 * or free issue is downloaded and installed. A download runs as InstallDownloadTask reporting to
 * DownloadCallback; on success that callback calls install, which runs UnzipTask reporting to
 * InstallListener, and that listener marks the issue Installed and opens it in SectionMain. Both
 * callbacks update the shared CourseInfo list's remark and the adapter's status and progress for
 * the issue whose startTime matches. DiscoveryApplication.pathsByKey acts as a busy marker: an
 * entry is put when a task starts and removed when it ends, and startDownload will not begin while
 * any entry is present.
 */
package com.dorlavel.discovery;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlavel.discovery.adapter.MagAdapter;
import com.dorlavel.discovery.download.DownloadListener;
import com.dorlavel.discovery.download.InstallDownloadTask;
import com.dorlavel.discovery.download.UnzipTask;
import com.dorlavel.discovery.model.CourseInfo;
import com.dorlavel.mgz.live.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds views looked up once in onCreate, plus the magazine list and adapter that the download and
 * install callbacks update later.
 */
public class MyMagListActivity extends Activity implements Serializable {
    RecyclerView magList;
    ImageButton closeButton;
    ImageView popupImage,menuButton;
    TextView popupTitle,popupTitleEn,information,popupSummary;
    /**
     * Each CourseInfo's startTime is used as the magazine id everywhere in this class, both for
     * folder names and for matching callbacks to items.
     */
    ArrayList<CourseInfo> mags;
    MagAdapter adapter;
    ConstraintLayout popupLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_mag_list_layout);
        // This is the same list object as MainActivity.allMagazines, not a copy, so remark changes
        // made here are also seen through that field.
        mags = MainActivity.allMagazines;
        magList = (RecyclerView)findViewById(R.id.my_mag_list);
        closeButton = (ImageButton)findViewById(R.id.btn_close_pop);

        popupImage = (ImageView)findViewById(R.id.mag_pop_img);
        information = (TextView)findViewById(R.id.mag_information);
        popupTitle = (TextView)findViewById(R.id.mag_pop_title);
        popupTitleEn = (TextView)findViewById(R.id.mag_pop_title_en);
        popupSummary = (TextView)findViewById(R.id.mag_pop_summary);
        menuButton = (ImageView)findViewById(R.id.btn_menu);
        popupLayout = (ConstraintLayout)findViewById(R.id.mag_pop_information);


        adapter = new MagAdapter(mags,"");

        // The grid's column count comes from the string resource main_item; a value that is not a
        // plain integer makes parseInt throw and onCreate fail.
        int lineNum = Integer.parseInt(getResources().getString(R.string.main_item));
        StaggeredGridLayoutManager layout = new StaggeredGridLayoutManager(lineNum, StaggeredGridLayoutManager.VERTICAL);
        magList.setLayoutManager(layout);
        magList.setAdapter(adapter);
        // With no item animator, the frequent status and progress updates redraw rows without
        // change animations.
        magList.setItemAnimator(null);
        adapter.setYear(0);
        adapter.setOnMagClickListener(new MagAdapter.OnMagClickListener() {
            @Override
            public void onMagClick(final int position, final CourseInfo info) {

                // The remark chooses the action; a null remark throws here, before any other
                // branch is tried.
                if (info.remark.equals("Installed")) {
                    // Check the magazine folder for a leftover install.zip
                    Boolean zipMissing = isZipMissing(info.startTime);

                    // An absent zip is taken to mean the earlier unzip completed; a zip still
                    // present means the install did not finish.
                    if (zipMissing) {
                        // install.zip is gone, open magazine
                        openMag(info.startTime);
                    } else {
                        // install.zip is still there, download again
                        adapter.setStatus(info.startTime,"Purchased");
                        AlertDialog.Builder select = new AlertDialog.Builder(MyMagListActivity.this);
                        select.setMessage("下載安裝程序失敗，請您重新下載安裝。")
                                .setTitle("下載失敗");

                        select.setPositiveButton("關閉", new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which){
                                // The download restarts only from this button; closing the dialog
                                // any other way leaves the item showing Purchased, and a later tap
                                // still takes the "Installed" branch.
                                startDownload(info);
                            }
                        });

                        // Create dialog
                        AlertDialog alert = select.create();

                        // Show dialog
                        alert.show();
                    }
                } else if (info.remark == "None") {

                    // showMagInfo ends by making popupLayout visible.
                    showMagInfo(info.startTime);
                } else if (info.remark == "Purchased" || info.remark == "Free" || info.remark == "hamipass") {
                    // Start download
                    startDownload(info);
                }
            }
        });

        // The menu button opens a popup whose only handled entry leads to the instruction screen.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(view);
            }
        });

    }
    /**
     * Only btn_explanation is consumed; any other item returns false and is left to the menu's
     * default handling.
     */
    public void showPopup(View v){
        PopupMenu popup=new PopupMenu(this,v);
        popup.getMenuInflater().inflate(R.menu.menu_no_booklist,popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.btn_explanation:
                        showInstruction();
                        return true;
                }
                return false;
            }
        });
    }
    public void showInstruction() {
        Intent intent = new Intent(this,InstructionActivity.class);
        startActivity(intent);
    }
    // True when the magazine folder has no install.zip
    public boolean isZipMissing(String magId) {
        // Builds the path from the id; for example, id "42" gives <filesDir>/mag42/install.zip.
        File internalPath = getFilesDir();
        File folder = new File(internalPath+"/mag"+magId);
        File instPath = new File(folder+"/install.zip");
        return !instPath.exists();
    }

    /**
     * Passes the magazine id (startTime), endTime, name and the files directory to
     * InstallDownloadTask, and the id again to execute; DownloadCallback is bound to the same id.
     */
    public void startDownload(CourseInfo course) {
        // Any entry blocks a new download, including an "Unzip" entry left by a running install,
        // so only one download or install is under way at a time.
        if (DiscoveryApplication.pathsByKey.isEmpty()) {
            DownloadCallback listener = new DownloadCallback(course.startTime);
            InstallDownloadTask downloadTask = new InstallDownloadTask(course.startTime,course.endTime,listener,getFilesDir().toString(),course.name);
            downloadTask.execute(course.startTime);
        } else {
            AlertDialog.Builder select = new AlertDialog.Builder(MyMagListActivity.this);
            select.setMessage("已有雜誌正在下載當中，請稍後。")
                    .setTitle("請稍後");
            select.setPositiveButton("了解", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){
                    dialog.dismiss();
                }
            });

            // Create dialog
            AlertDialog alert = select.create();
            alert.show();
        }
    }

    // Handling downloaded result
    private class DownloadCallback implements DownloadListener {
        /**
         * Compared with each CourseInfo.startTime to find the item to update.
         */
        private String magId;

        public DownloadCallback(String magId){
            this.magId = magId;
        }

        @Override
        public void onProgress(int progress) {
            // setProgress is called once for every course whose startTime matches, each time with
            // the same progress and id.
            for (CourseInfo course : mags) {
                if (course.startTime.equals(magId)){
                    adapter.setProgress(progress,magId);
                    Log.d("progress",""+progress);
                }
            }
        }

        @Override
        public void onTaskStart(){
            // The "Download" entry is what makes startDownload refuse further downloads until
            // onFinish removes it.
            DiscoveryApplication.pathsByKey.put("Download","MAG");

            for (CourseInfo course : mags) {
                    if (course.startTime.equals(magId)){
                        course.remark = "Downloading";
                        adapter.setStatus(magId,"Downloading");
                    }
            }
        }

        @Override
        public void onFinish(boolean success) {
            // On success the item is shown as unzipping, the "Download" entry is removed, and
            // install starts the unzip; the "Unzip" entry is added later, by
            // InstallListener.onTaskStart.
            if (success) {
                for (CourseInfo course : mags) {
                    if (course.startTime.equals(magId)){
                        course.remark = "Unziping";
                        adapter.setStatus(magId,"Unziping");
                    }
                }
                DiscoveryApplication.pathsByKey.remove("Download");
                install(magId);
            } else {

                // No dialog is built for a finishing activity; the status reset lives in the
                // button handler, so in that case the item keeps the "Downloading" remark.
                if (!isFinishing()) {
                    AlertDialog.Builder select = new AlertDialog.Builder(MyMagListActivity.this);
                    select.setMessage("請先確認您的網路連線正常，再重新下載安裝。")
                            .setTitle("下載失敗");
                    select.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Issue "1601" goes back to Free without changing course.remark.
                            if (magId.equals("1601")) {
                                adapter.setStatus(magId,"Free");
                            } else {
                                // Other issues go back to Purchased in both the list and the
                                // adapter, so the next tap takes the download branch in
                                // onMagClick.
                                for (CourseInfo course : mags) {
                                    if (course.startTime.equals(magId)){
                                        course.remark = "Purchased";
                                        adapter.setStatus(magId,"Purchased");
                                    }
                                }
                            }
                            dialog.dismiss();
                        }
                    });

                    // Create dialog
                    AlertDialog alert = select.create();

                    // Show dialog
                    alert.show();
                }
                // The lock is released when the dialog is shown, or at once if this screen has
                // been left, not when the user closes the dialog.
                DiscoveryApplication.pathsByKey.remove("Download");
            }
        }
    };

    /**
     * Unzips filesDir/mag<magId>/install.zip into that same folder; isZipMissing treats the
     * zip's absence as success.
     */
    public void install (String magId) {
        // Unzips into the same folder the download wrote to, so install must only run after
        // DownloadCallback reports success.
        File internalPath = getFilesDir();

        // For id "42" this is <filesDir>/mag42; UnzipTask is given the zip's file name and this
        // folder separately.
        String installPath = internalPath.toString() + "/mag" + magId;

        InstallListener listener = new InstallListener(magId);

        UnzipTask unzipTask = new UnzipTask("install.zip", installPath, listener);
        unzipTask.execute();

    }

    // Handling installed result
    private class InstallListener implements DownloadListener {
        /**
         * Identifies the issue being installed; matched against startTime just as in
         * DownloadCallback.
         */
        private String magId;

        public InstallListener(String magId){
            this.magId = magId;
        }

        @Override
        public void onProgress(int progress) {
            // Logs every progress step with the percent value.
            Log.d("安裝進度", "安裝中"+progress+"%");

            for (CourseInfo course : mags) {
                if (course.startTime.equals(magId)){
                    adapter.setProgress(progress,magId);
                }
            }
        }

        @Override
        public void onTaskStart(){
            Log.d("Unzip", "準備進行解壓縮安裝");

            // Note that the value "Mag" differs in case from the "MAG" put for downloads; only the
            // key and the map's emptiness are checked in this class.
            DiscoveryApplication.pathsByKey.put("Unzip","Mag");
        }

        @Override
        public void onFinish(boolean success) {
            // On success the remark becomes "Installed" before the "Unzip" entry is removed and
            // the reader opens, so a later tap takes the install check path.
            if (success) {
                Log.d("安裝進度", "完成");

                for (CourseInfo course : mags) {
                    if (course.startTime.equals(magId)){
                        course.remark = "Installed";
                        adapter.setStatus(magId,"Installed");
                    }
                }
                DiscoveryApplication.pathsByKey.remove("Unzip");
                // Opens the freshly installed issue right away, with no further tap needed.
                openMag(magId);

            } else {
                Log.d("安裝進度", "解壓縮失敗");

                // Same handling as a failed download: the reset to Free or Purchased only happens
                // when the dialog's button is pressed.
                if (!isFinishing()) {
                    AlertDialog.Builder select = new AlertDialog.Builder(MyMagListActivity.this);
                    select.setMessage("請確認您有足夠的儲存空間，網路連線正常，再重新下載安裝。")
                            .setTitle("安裝失敗");

                    select.setPositiveButton("關閉", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
                            if (magId.equals("1601")) {
                                adapter.setStatus(magId,"Free");
                            } else {
                                for (CourseInfo course : mags) {
                                    if (course.startTime.equals(magId)){
                                        course.remark = "Purchased";
                                        adapter.setStatus(magId,"Purchased");
                                    }
                                }
                            }

                            dialog.dismiss();
                        }
                    });

                    // Create dialog
                    AlertDialog alert = select.create();

                    // Show dialog
                    alert.show();
                }
                // Runs whether or not a dialog was shown, so a failed install never leaves
                // startDownload blocked.
                DiscoveryApplication.pathsByKey.remove("Unzip");
            }
        }
    };

    /**
     * Fills the info panel from the course whose startTime equals mid: the image from the file
     * path in status, the title from avatar, the second title from description and the summary
     * from type. If nothing matches, the panel is still shown with its previous contents; a null
     * mid throws.
     */
    public void showMagInfo(String mid) {
        for (CourseInfo course : mags) {
            if (mid.equals(course.startTime)){
                // Builds the issue label from year, month and num; year 2016, month 1, num 300
                // gives "2016年1月 第300期".
                String title = course.year+"年"+course.month+"月 "+"第"+course.num+"期";
                popupImage.setImageBitmap(decodeImage(course.status));
                information.setText(title);
                popupTitle.setText(course.avatar);
                popupTitleEn.setText(course.description);
                popupSummary.setText(course.type);
            }
        }
        popupLayout.setVisibility(View.VISIBLE);
    }
    /**
     * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, which
     * leaves the image view with no bitmap.
     */
    private static Bitmap decodeImage(String pathName) {
        return BitmapFactory.decodeFile(pathName);
    }
    /**
     * Starts SectionMain for the matching course, passing startTime as magID, name as productID,
     * endTime as token and the same issue label format as showMagInfo. No match starts nothing,
     * and each matching course starts its own activity.
     */
    public void openMag(String magId) {
        for (CourseInfo course : mags) {
            if (course.startTime.equals(magId)) {
                Intent intent = new Intent(MyMagListActivity.this, SectionMain.class);
                intent.putExtra("magID", course.startTime);
                intent.putExtra("productID", course.name);
                intent.putExtra("infoTitle",course.year+"年"+course.month+"月 "+"第"+course.num+"期");
                intent.putExtra("token",course.endTime);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            }
        }

    }

    /**
     * These lifecycle overrides only call through to the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

}
