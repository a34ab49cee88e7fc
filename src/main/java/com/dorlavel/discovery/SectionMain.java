/*
 * Shows the list of sections for one magazine, built from a section file that was already
 * extracted into app storage. onCreate reads the magazine id, title, token and product id from the
 * launching intent. It then turns each listed section into a LessonState, whose state comes from
 * the app-wide download and unzip maps and from the section folder on disk. The list, the ids and
 * the HamiPass flag stored in "setting" are handed to a SectionAdapter shown in a vertical
 * RecyclerView. The popup menu offers only the instructions screen.
 */
package com.dorlavel.discovery;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dorlavel.discovery.Object.Dia;
import com.dorlavel.discovery.Object.Lesson;
import com.dorlavel.discovery.Object.Page;
import com.dorlavel.discovery.Object.Section;
import com.dorlavel.discovery.Object.Sections;
import com.dorlavel.discovery.adapter.SectionAdapter;
import com.dorlavel.discovery.model.DiscoveryItem;
import com.dorlavel.discovery.model.LessonState;
import com.dorlavel.mgz.live.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Fabric;

public class SectionMain extends AppCompatActivity {
    public String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
    public String filesDir;
    public Sections sections;
    public String magId;
    public String productId;
    public String token;
    /**
     * Starts empty so the adapter still gets a list when loading throws before the assignment in
     * onCreate.
     */
    ArrayList<LessonState> sectionItems = new ArrayList<>();
    String infoTitle;
    private Context context;
    private int orientation = 1;
    private Boolean hamiPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.section_main);
        context = getBaseContext();

        filesDir = getFilesDir().toString();

        SharedPreferences prefs = getSharedPreferences("setting", MODE_PRIVATE);
        // True only for the exact value "hamipass", which Splash stores; a missing key reads as ""
        // and any other stored state such as "false" or "notCHT" gives false.
        hamiPass = prefs.getString("isHamiPass", "").equals("hamipass");

        Fabric.with(this, new Crashlytics());
        final ProgressDialog pd = ProgressDialog.show(this, "Loading...", "waiting...");
        // Any exception here is swallowed, so the screen still opens; the list then keeps whatever
        // sectionItems held, at worst the empty initial list.
        try {
            Intent intent = getIntent();
            magId = intent.getStringExtra("magID");
            infoTitle = intent.getStringExtra("infoTitle");
            token = intent.getStringExtra("token");
            productId = intent.getStringExtra("productID");

            sectionItems = loadSectionItems();

        } catch (Exception e) {
            // ignored
        } finally {
            // Runs whether loading succeeded or threw, so the dialog never stays on screen.
            pd.dismiss();
        }

        SectionAdapter sectionAdapter = new SectionAdapter(this.sectionItems, this.magId, this.token, this.filesDir, this.productId, this.hamiPass);

        TextView headerTextView = (TextView) findViewById(R.id.mag_infomation_title);
        headerTextView.setText(this.infoTitle + " / 內容列表");

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.section_list);

        recyclerView.setItemAnimator(null); // Disable item animations
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(sectionAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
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

    /**
     * Clicks are consumed only for btn_explanation; returning false for other items leaves them to
     * default handling.
     */
    public void showPopup(View menu) {
        PopupMenu popupMenu = new PopupMenu(this, menu);
        popupMenu.getMenuInflater().inflate(R.menu.menu_no_booklist, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.btn_explanation:
                        openInstructions();
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Reads filesDir/mag<magId>/section.js; with magId "12" that is ".../mag12/section.js". An
     * IOException gives an empty list, while other exceptions reach the catch in onCreate.
     */
    private ArrayList loadSectionItems() {
        File sectionFile = new File(filesDir + "/mag" + magId + "/section.js");
        try {
            this.sections = Sections.ParserFromJson(sectionFile);
            ArrayList items = new ArrayList<>();

            for (Section section : this.sections.Section) {
                // These two sections are not listed
                if (section.Title.en.equals("Prick Up Your Ears") ||
                        section.Title.en.equals("Translation Practice")) {
                    Log.d("prick up", "6步驟輕鬆聽懂Discovery");
                } else {
                    LessonState item = new LessonState();
                    item.id = section.Id;
                    item.titleTw = section.Title.tw;
                    item.titleEn = section.Title.en;
                    item.lessons = toLessons(section);
                    // A section with PageCount 0 gets null pages rather than an empty list, so
                    // consumers must check for null.
                    item.pages = (section.PageCount == 0) ? null : toPages(section);
                    item.pageCount = section.PageCount;
                    item.hasAudio = section.hasAudio;
                    item.hasVideo = section.hasVideo;
                    // With magId "12" and section Id 3 the cover is expected at
                    // ".../mag12/Cover/S3.jpg".
                    item.coverPath = filesDir + "/mag" + magId + "/Cover/S" + section.Id + ".jpg";
                    // The state is read once at load time, so a download that starts or ends later
                    // is not reflected until the list is rebuilt.
                    item.setState(getDownloadStatus(section.Id));
                    items.add(item);
                }
            }
            return items;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList();
    }

    /**
     * Builds new Lesson objects with the same id, title, page and size, so the copies do not share
     * their Dias list with the parsed Section.
     */
    private List<Lesson> toLessons(Section section) {
        List<Lesson> lessons = new ArrayList<>();
        for (Lesson lesson : section.Lessons) {
            Lesson nLesson = new Lesson();
            nLesson.Id = lesson.Id;
            nLesson.Title = lesson.Title;
            nLesson.Page = lesson.Page;
            nLesson.fileSize = lesson.fileSize;
            nLesson.Dias = toDias(lesson);
            lessons.add(nLesson);
        }
        return lessons;
    }

    private List<Page> toPages(Section section) {
        List<Page> pages = new ArrayList<>();
        for (Page page : section.Pages) {
            Page nPage = new Page();
            nPage.Actions = page.Actions;
            nPage.Path = page.Path;
            nPage.Num = page.Num;
            nPage.Width = page.Width;
            nPage.Height = page.Height;
            pages.add(nPage);
        }
        return pages;
    }

    /**
     * Elements are DiscoveryItem objects holding only each dia's tw title, passed out through a
     * raw ArrayList, so the List<Dia> type is not checked by the compiler.
     */
    private List<Dia> toDias(Lesson lesson) {
        ArrayList items = new ArrayList<>();
        for (Dia dia : lesson.Dias) {
            DiscoveryItem item = new DiscoveryItem();
            item.setTitle(dia.Title.tw);
            items.add(item);
        }
        return items;
    }

    /**
     * Checks run in priority order: an entry in sectionDownloads wins over one in sectionUnzips,
     * and only then does the S<id> folder decide None or Downloaded. Keys join the strings, so
     * magId "12" and section 3 look up "123".
     */
    private Enum getDownloadStatus(int sectionId) {
        File download = new File(filesDir + "/mag" + magId + "/S" + sectionId);
        if (DiscoveryApplication.sectionDownloads.get(magId + sectionId) != null)
            return Section.DownloadStatus.Downloading;
        if (DiscoveryApplication.sectionUnzips.get(magId + sectionId) != null)
            return Section.DownloadStatus.Unziping;
        if (!download.exists())
            return Section.DownloadStatus.None;
        else
            return Section.DownloadStatus.Downloaded;
    }

    public void openInstructions() {
        Intent intent = new Intent(this, InstructionActivity.class);
        startActivity(intent);
    }
}
