/*
 * Hosts the interactive lesson for one magazine section. onCreate reads the magazine id, section
 * id, lesson index, storage path and mode from string extras. loadSection then parses
 * <filesDir>/mag<id>/section.js and turns the matching section into lesson, page, term, phrase and
 * dialogue lists, which feed four fragments along with file paths built from them. Floating
 * buttons swap which fragment fills interactive_content, and selectLesson rebuilds the lesson
 * lists and fragments. The hamipass preference read at startup decides whether each mode switch
 * also fires background record and authentication calls, and the popup menu saves a text size and
 * pushes it to three fragments.
 */
package com.dorlavel.discovery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.dorlavel.discovery.HamiPass.AuthCS;
import com.dorlavel.discovery.HamiPass.HamiPassRecord;
import com.dorlavel.discovery.Object.Action;
import com.dorlavel.discovery.Object.Dia;
import com.dorlavel.discovery.Object.Dic;
import com.dorlavel.discovery.Object.Dics;
import com.dorlavel.discovery.Object.Lesson;
import com.dorlavel.discovery.Object.MTC;
import com.dorlavel.discovery.Object.Page;
import com.dorlavel.discovery.Object.Phrase;
import com.dorlavel.discovery.Object.Region;
import com.dorlavel.discovery.Object.Section;
import com.dorlavel.discovery.Object.Sections;
import com.dorlavel.discovery.Object.Term;
import com.dorlavel.discovery.fragments.PhraseFragment;
import com.dorlavel.discovery.fragments.ReadFragment;
import com.dorlavel.discovery.fragments.TermFragment;
import com.dorlavel.discovery.fragments.VideoFragment;
import com.dorlavel.discovery.model.DiaSummary;
import com.dorlavel.discovery.model.DiscoveryItem;
import com.dorlavel.discovery.model.PhraseItem;
import com.dorlavel.discovery.model.TermItem;
import com.dorlavel.mgz.live.R;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class Interactive extends FragmentActivity{

    /*
	 * ================================================================ Variables
	 * ================================================================
	 */

    public boolean hamiPassMode; // indicates whether or not the UI set to hamipass mode
    /**
     * Holds the "setting" preferences, but it is only assigned when the text size dialog opens, so
     * it is null before that.
     */
    public SharedPreferences settings;
    Context baseContext;
    FragmentManager fragmentManager;
    /**
     * The lesson at lessonIndex chosen in onCreate; selectLesson reads lessons directly and does
     * not update this field.
     */
    DiaSummary currentLesson;
    TermFragment termFragment;
    PhraseFragment phraseFragment;
    ReadFragment bookFragment;
    VideoFragment videoFragment;
    FloatingActionButton bookButton,videoButton,phraseButton,termButton;
    FloatingActionMenu floatingMenu;

    /**
     * Parsed from the magazine's Dic.js by loadDictionary. It stays null in MAG mode or when that
     * file cannot be read, and is passed as it is to the video fragment.
     */
    private Map<String,Dic> dictionaries;
    /**
     * Index into section.Lessons that buildTerms, buildPhrases and buildDias read. It comes from
     * the lessonIndex extra and changes in selectLesson.
     */
    private int lessonIndex;
    private int textSizeLevel = 1; // default reading text size level : 1

    public int sectionId;
    /**
     * modeType is compared with "MAG" and "VIDEO"; any other value shows both the book and video
     * buttons and builds the lesson data.
     */
    public String magId, internalPath,modeType;
    /**
     * terms, phrases and dias stay null in MAG mode, because loadSection only builds them for the
     * other modes.
     */
    public ArrayList<TermItem> terms;
    public ArrayList<PhraseItem> phrases;
    public ArrayList<DiaSummary> lessons;
    public ArrayList<DiscoveryItem> dias;
    public ArrayList<Page> pages;
    /**
     * Absolute paths under getFilesDir(), set only outside MAG mode; in MAG mode they are still
     * null when passed to the fragments.
     */
    public String termsPath,phrasePath,mediaPath;
    public String dicAudioPath,explAudioPath;

    /*
     * ================================================================ onCreate
     * ================================================================
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interactive_layout);

        SharedPreferences pref = getSharedPreferences("setting", MODE_PRIVATE);
        // Only the exact value "hamipass" turns the mode on; a missing key reads as "" and leaves
        // it off.
        String key = pref.getString("isHamiPass","");
        if(key.equals("hamipass")){
            hamiPassMode = true;
        }else{
            hamiPassMode = false;
        }

        Fabric.with(this,new Crashlytics());

        bookButton = (FloatingActionButton) findViewById(R.id.mode_book);
        videoButton = (FloatingActionButton) findViewById(R.id.mode_video);
        phraseButton = (FloatingActionButton) findViewById(R.id.mode_phrase);
        termButton = (FloatingActionButton) findViewById(R.id.mode_term);
        floatingMenu = (FloatingActionMenu) findViewById(R.id.floating_menu);

        Intent intent = getIntent();
        // Both numeric values arrive as strings, and Integer.parseInt throws NumberFormatException
        // if either is missing or not a number.
        sectionId = Integer.parseInt(intent.getStringExtra("sectionID"));
        magId = intent.getStringExtra("magID");
        lessonIndex = Integer.parseInt(intent.getStringExtra("lessonIndex"));
        internalPath = intent.getStringExtra("InternalPath");
        modeType = intent.getStringExtra("MODETYPE");

        baseContext = getBaseContext();
        fragmentManager = getSupportFragmentManager();

        // modeType must already be set here, because loadSection uses it to decide whether terms,
        // phrases, dialogues and the dictionary are built.
        loadSection(magId, sectionId);
        // Without a readable section file there is nothing to show.
        if (lessons == null) {
            finish();
            return;
        }
        // MAG mode hides the video button and skips path setup; every other mode builds file paths
        // for the chosen lesson.
        if(modeType.equals("MAG")){
            videoButton.setVisibility(View.GONE);
        }
        else {
            // lessonIndex must be a valid index into lessons. With magId "3", sectionId 2 and a
            // TermsPath of "t.js", termsPath is <filesDir>/mag3/S2/t.js.
            currentLesson = lessons.get(lessonIndex);
            termsPath = getFilesDir() + "/mag" + magId + "/S" + sectionId + "/" + currentLesson.termsPath;
            phrasePath = getFilesDir() + "/mag" + magId + "/S" + sectionId + "/" + currentLesson.phrasePath;
            mediaPath = getFilesDir() + "/mag" + magId + "/S" + sectionId + "/" + currentLesson.mediaPath;
            // Unlike the other paths, the dictionary audio sits at the magazine level and is
            // shared by all its sections, for example <filesDir>/mag3/Dic.mp3 for magId "3".
            dicAudioPath = getFilesDir() + "/mag" + magId + "/Dic.mp3";
            explAudioPath = getFilesDir() + "/mag" + magId + "/S" + sectionId + "/" + currentLesson.explAudioPath;

            if (modeType.equals("VIDEO")) {
                bookButton.setVisibility(View.GONE);
            }
        }

        // All four fragments are created up front so the buttons switch between the same
        // instances. They receive whatever lists and paths exist, including nulls in MAG mode.
        termFragment = TermFragment.newInstance(terms,termsPath,hamiPassMode);
        phraseFragment = PhraseFragment.newInstance(phrases,phrasePath,hamiPassMode);
        bookFragment = ReadFragment.newInstance(pages,magId,sectionId,internalPath,hamiPassMode);
        videoFragment = VideoFragment.newInstance(dias,lessons,mediaPath,dictionaries,dicAudioPath,explAudioPath,modeType,hamiPassMode);

        String activityTitle = getString(R.string.app_name);
        // load the default UI mode
        // for these app names, load video mode first
        if( activityTitle.equals("Discovery互動英語") || activityTitle.equals("ALL+互動英語")){
            // The first fragment is added because the container starts empty; the button handlers
            // later use replace, so only one fragment is shown at a time.
            fragmentManager.beginTransaction().add(R.id.interactive_content,videoFragment).commit();
        }else {
            // For other app names the book view opens first when the section has at least one
            // page, and the video view otherwise.
            if (pages != null && pages.size() != 0) {
                fragmentManager.beginTransaction().add(R.id.interactive_content,bookFragment).commit();
            } else {
                fragmentManager.beginTransaction().add(R.id.interactive_content,videoFragment).commit();
            }
        }

        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each mode switch reports a hamipass record; the call does nothing when
                // hamiPassMode is false.
                sendHamiPassRecord();
                fragmentManager.beginTransaction().replace(R.id.interactive_content,bookFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                // Closes the floating menu with an animation once the switch is committed.
                floatingMenu.close(true);
            }
        });
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendHamiPassRecord();
                fragmentManager.beginTransaction().replace(R.id.interactive_content, videoFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                floatingMenu.close(true);
            }
        });
        termButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendHamiPassRecord();
                fragmentManager.beginTransaction().replace(R.id.interactive_content, termFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                floatingMenu.close(true);
            }
        });
        phraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendHamiPassRecord();
                fragmentManager.beginTransaction().replace(R.id.interactive_content, phraseFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                floatingMenu.close(true);
            }
        });

        // hide the terms/phrases/book button if the section has no terms/phrases/pages content
        if(terms == null || terms.size() == 0)
            termButton.setVisibility(View.GONE);
        if(phrases == null || phrases.size() == 0)
            phraseButton.setVisibility(View.GONE);
        if(pages == null || pages.size() == 0)
            bookButton.setVisibility(View.GONE);

    }

    /*
     * ================================================================ Load Section Info
     * ================================================================
     */

    public void selectLesson(int position){

        // lessonIndex must be set before loadSection, because buildTerms, buildPhrases and
        // buildDias read it. The book fragment and the dictionary audio path are not rebuilt
        // here.
        lessonIndex = position;
        // Re-parses section.js to refresh lessons and the lists for the new index; if parsing
        // fails, the previous lists remain.
        loadSection(magId, sectionId);

        // position must be a valid index into lessons, and the paths follow the same
        // <filesDir>/mag<magId>/S<sectionId>/ layout as in onCreate.
        termsPath = getFilesDir() + "/mag" + magId + "/S" + sectionId + "/" + lessons.get(position).termsPath;
        phrasePath = getFilesDir() + "/mag" + magId + "/S" + sectionId + "/" + lessons.get(position).phrasePath;
        mediaPath = getFilesDir() + "/mag" + magId + "/S" + sectionId + "/" + lessons.get(position).mediaPath;
        explAudioPath = getFilesDir() + "/mag" + magId + "/S" + sectionId + "/" + lessons.get(position).explAudioPath;
        // New fragment instances replace the old ones so they carry the new lesson's lists and
        // paths, and applyTextSize then targets these new instances.
        videoFragment = VideoFragment.newInstance(dias,lessons,mediaPath,dictionaries,dicAudioPath,explAudioPath,modeType,hamiPassMode);
        termFragment = TermFragment.newInstance(terms,termsPath,hamiPassMode);
        phraseFragment = PhraseFragment.newInstance(phrases,phrasePath,hamiPassMode);
        // After a lesson change the video view is always shown, whichever mode was on screen
        // before.
        fragmentManager.beginTransaction().replace(R.id.interactive_content, videoFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();


    }

    /**
     * Scans every section in section.js and rebuilds fields only for those whose Id equals
     * sectionId. If several match, the last one's data wins; if none match, the fields are left
     * unchanged. pages is replaced only when the section has a Pages list, and terms, phrases,
     * dias and the dictionary are skipped in MAG mode.
     */
    public void loadSection(String magId, int sectionId) {

        final Sections sections;
        // An IOException here is only printed, so lessons, pages, terms and the rest keep their
        // previous values, which are null on the first load, and onCreate then finishes.
        String path = getFilesDir() + "/mag" + magId + "/section.js";
        File sectionFile = new File(path);

        try {
            sections = Sections.ParserFromJson(sectionFile);
            for (Section section : sections.Section) {
                if (section.Id == sectionId) {
                    lessons = buildLessons(section);
                    if(section.Pages != null) {
                        pages = buildPages(section);
                    }
                    if(!modeType.equals("MAG")) {
                        terms = buildTerms(section);
                        phrases = buildPhrases(section);
                        dias = buildDias(section);

                        // The dictionary is reread from Dic.js on every matching section load, so
                        // selectLesson refreshes it too.
                        loadDictionary();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Converts each Lesson to a DiaSummary in file order, so list indices line up with
     * lessonIndex. The tw title becomes the label, the en title the note, and the lesson Id the
     * position.
     */
    private ArrayList<DiaSummary> buildLessons(Section section) {

        ArrayList<DiaSummary> lessons = new ArrayList<>();
        DiaSummary lesson;
        for (Lesson tmp : section.Lessons) {
            lesson = new DiaSummary();
            lesson.setPosition(tmp.Id);
            lesson.setLabel(tmp.Title.tw);
            lesson.setNote(tmp.Title.en);
            lesson.entries = tmp.Dias;
            lesson.mediaPath = tmp.MediaPath;
            lesson.termsPath = tmp.TermsPath;
            lesson.phrasePath = tmp.PhrasePath;
            lesson.explAudioPath = tmp.ExplAudio;
            lessons.add(lesson);
        }

        return lessons;
    }

    /**
     * Copies the terms of the lesson at lessonIndex into TermItem objects; lessonIndex must be
     * within section.Lessons.
     */
    private ArrayList<TermItem> buildTerms(Section section) {
        ArrayList<TermItem> terms = new ArrayList<>();
        TermItem term;

            for (Term tmpTerm : section.Lessons.get(lessonIndex).Terms) {
                term = new TermItem();
                term.setWord(tmpTerm.Word);
                term.setPronouncing(tmpTerm.Pronouncing);
                term.setPartOfSpeech(tmpTerm.PartOfSpeech);
                term.setExpress(tmpTerm.Express);
                term.setExample(tmpTerm.Example);
                term.setExampleTranslate(tmpTerm.ExampleTranslate);
                term.setMtc(tmpTerm.MTC);
                // The null check matters because Log.d throws on a null message; a term with no
                // word is still added to the list.
                if ( tmpTerm.Word != null ){
                    Log.d("term word",tmpTerm.Word);
                }
                terms.add(term);
            }

        return terms;
    }

    /**
     * Follows the same pattern as buildTerms, for the phrases of the lesson at lessonIndex.
     */
    private ArrayList<PhraseItem> buildPhrases(Section section) {

        ArrayList<PhraseItem> phrases = new ArrayList<>();
        PhraseItem phrase;

            for (Phrase tmpPhrase : section.Lessons.get(lessonIndex).Phrases) {
                phrase = new PhraseItem();
                phrase.setWords(tmpPhrase.Words);
                phrase.setExpress(tmpPhrase.Express);
                phrase.setExample(tmpPhrase.Example);
                phrase.setMtc(tmpPhrase.MTC);
                if ( tmpPhrase.Words != null ){
                    Log.d("phrase word",tmpPhrase.Words);
                }
                phrases.add(phrase);
            }

        return phrases;
    }

    /**
     * Maps each dialogue of the lesson at lessonIndex to a DiscoveryItem. The tw and en titles go
     * to title and subtitle, the tw and en texts to the two text fields, MTC to media and diadic
     * to items, so each Dia needs a non-null Title and Text.
     */
    private ArrayList<DiscoveryItem> buildDias(Section section) {
        ArrayList<DiscoveryItem> dias = new ArrayList<>();
        DiscoveryItem item;
            for (Dia tmpItem : section.Lessons.get(lessonIndex).Dias){
                item = new DiscoveryItem();
                item.setTitle(tmpItem.Title.tw);
                item.setSubtitle(tmpItem.Title.en);
                item.setTextTw(tmpItem.Text.tw);
                item.setTextEn(tmpItem.Text.en);
                item.setMedia(tmpItem.MTC);
                item.setItems(tmpItem.diadic);
                dias.add(item);
            }

        return dias;
    }

    /**
     * On an IOException the stack trace is printed and dictionaries keeps its previous value,
     * which is null on the first load.
     */
    private void loadDictionary() {
        String path = getFilesDir() + "/mag" + magId + "/Dic.js";
        File diaFile = new File(path);
        try {
            dictionaries = Dics.ParserFromDicJson(diaFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh Page for each source page, copying its number, image path and size, with its
     * actions filtered by buildActions.
     */
    private ArrayList<Page> buildPages(Section section) {
        ArrayList<Page> pages = new ArrayList<>();
        Page item;
        for (Page tmpPage : section.Pages) {
            item = new Page();
            item.Num = tmpPage.Num;
            item.Actions = buildActions(tmpPage);
            item.Path = tmpPage.Path;
            item.Height = tmpPage.Height;
            item.Width = tmpPage.Width;
            pages.add(item);
        }
        return pages;
    }

    /**
     * Only actions with ClickRegions are kept, so the list can be shorter than page.Actions; for
     * example, a page with three actions, one of them lacking regions, yields two.
     */
    private ArrayList<Action> buildActions(Page page) {
        ArrayList<Action> actions = new ArrayList<>();

        Action actionItem;
        for (Action tmpAction : page.Actions) {
            if (tmpAction.ClickRegions != null) {
                actionItem = new Action();
                actionItem.MediaPath = tmpAction.MediaPath;
                // An action without its own MTC gets a new one that plays from 0 to 9999.
                if (tmpAction.MTC == null) {
                    actionItem.MTC = new MTC();
                    actionItem.MTC.mtc_begin = 0;
                    actionItem.MTC.mtc_end = 9999;
                } else {
                    actionItem.MTC = tmpAction.MTC;
                }
                actionItem.ClickRegions = buildRegions(tmpAction);
                actions.add(actionItem);
            }
        }

        return actions;
    }

    /**
     * Wraps each click region in a new Region that carries over only its Points.
     */
    private ArrayList<Region> buildRegions(Action action) {
        ArrayList<Region> regions = new ArrayList<>();
        Region regionItem;
        for(Region tmp : action.ClickRegions){
            regionItem = new Region();
            regionItem.Points = tmp.Points;
            regions.add(regionItem);
        }
        return  regions;
    }



    /*
     * ================================================================ onConfigChange
     * ================================================================
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /*
     * ================================================================ other methods
     * ================================================================
     */

    /**
     * Show a popup menu for users to choose features, such as setting text size, open the user explanation.
     */
    public void showPopup(View v) {

        // The popup is anchored to the tapped view v and inflated from menu_with_size.
        PopupMenu popup = new PopupMenu(this,v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_with_size, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Returning true marks the text size and explanation items as handled; any other
                // item returns false.
                switch (item.getItemId()){
                    case R.id.btn_set_text_size:

                        showTextSizeDialog();

                        return true;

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
     * Open the explanation activity for user to read.
     */
    public void openInstructions(){
        Intent intent = new Intent(Interactive.this,InstructionActivity.class);
        startActivity(intent);
    }

    /**
     * Show a dialog for user to set text size from M(medium) level to LX(large extra)
     */
    private void showTextSizeDialog(){
        settings = getSharedPreferences("setting",MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        // A stored level of 0 to 2 preselects that row, while the default of -1 leaves no row
        // checked until the user first picks a size.
        final int set = settings.getInt("setSize",-1);

        // The row index is saved and applied directly as the level, so rows 0, 1 and 2 of
        // text_size_item must match levels 0, 1 and 2.
        final String [] textSize = getResources().getStringArray(R.array.text_size_item);

        // define a alert dialog
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("調整字型大小");
        ad.setSingleChoiceItems(textSize, set, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each tap saves the level and applies it at once while the dialog stays open. For
                // example, tapping row 1 stores setSize 1 and sets level 1 on the three fragments;
                // indices above 2 are ignored.
                switch (which){
                    case 0: // normal size
                        editor.putInt("setSize",0);
                        editor.apply();
                        applyTextSize(0);
                        Log.d("set text","m");

                        break;

                    case 1: // large
                        editor.putInt("setSize",1);
                        editor.apply();
                        applyTextSize(1);
                        Log.d("set text","l");

                        break;

                    case 2: // extra large
                        editor.putInt("setSize",2);
                        editor.apply();
                        applyTextSize(2);
                        Log.d("set text","xl");
                }
            }
        });
        // OK only dismisses the dialog, since the choice was already saved when the row was
        // tapped.
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = ad.create();
        dialog.show();

    }

    /**
     * After setting text size level, apply the size to the phrase, term and video fragments.
     * @param level text size level, 0(M), 1(L), 2(XL)
     */
    private void applyTextSize(int level){
        // Targets the current fragment instances; the book fragment is not resized.
        phraseFragment.setTextSizeLevel(level);
        termFragment.setTextSizeLevel(level);
        videoFragment.setTextSizeLevel(level);

    }

    public void authenticate(){

        // AuthCS.call runs on a new background thread, so it does not block the UI thread, and
        // nothing waits for or reports its result.
        new Thread(new Runnable() {
            public void run() {
                AuthCS.call();
        }
        }).start();
    }

    public void sendHamiPassRecord() {
        // The record send and the authentication run on two separate threads, so neither is
        // guaranteed to happen before the other.
        if(hamiPassMode){

        /*
        * send the record on a new thread, then call the authenticate service
        */
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HamiPassRecord.send();
                }
            }).start();

            authenticate();
        }
    }

}
