package com.dorlavel.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.dorlavel.discovery.Object.Action;
import com.dorlavel.discovery.Object.Dia;
import com.dorlavel.discovery.Object.Dic;
import com.dorlavel.discovery.Object.Dics;
import com.dorlavel.discovery.Object.Lesson;
import com.dorlavel.discovery.Object.Page;
import com.dorlavel.discovery.Object.Section;
import com.dorlavel.discovery.Object.Sections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/** The section.js and Dic.js as the app reads them, and a page sent through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class ObjectDataTest {

    private static final File INSTALL = new File("stubs/content/mag1712/install");

    @Test
    public void parsesSections() throws Exception {
        Sections sections = Sections.ParserFromJson(new File(INSTALL, "section.js"));
        assertEquals(2, sections.Section.size());
        assertNull(sections.GetSection(3));

        Section walk = sections.GetSection(1);
        assertEquals("City Walk", walk.Title.en);
        assertEquals("城市漫步", walk.Title.tw);
        assertFalse(walk.hasVideo);
        assertTrue(walk.Lessons.isEmpty());
        assertEquals(Section.DownloadStatus.None, walk.downloadStatus);
        Page p1 = walk.Pages.get(0);
        assertEquals(600, p1.Width);
        assertEquals(800, p1.Height);
        Action a1 = p1.Actions.get(0);
        assertEquals("Audio/p1a.mp3", a1.MediaPath);
        assertEquals(2000, a1.MTC.mtc_begin);
        assertEquals(6000, a1.MTC.mtc_end);
        assertEquals(Arrays.asList("50, 100", "50, 200", "550, 200", "550, 100"), a1.ClickRegions.get(0).Points);
        assertNull(p1.Actions.get(1).MTC);
        assertEquals(2, walk.Pages.get(1).Num);

        Section video = sections.GetSection(2);
        assertTrue(video.hasVideo);
        assertNull(video.Pages);
        Lesson l1 = video.Lessons.get(0);
        assertEquals("Video/L1.mp4", l1.MediaPath);
        assertEquals("Audio/fast/L1.mp3", l1.ExplAudio);
        Dia line1 = l1.Dias.get(0);
        assertEquals("The plane will take off at noon.", line1.Text.en);
        assertEquals(4000, line1.MTC.mtc_end);
        assertEquals("take off", line1.diadic.get(1).Word);
        assertEquals(15, line1.diadic.get(1).index);
        assertTrue(line1.diadic.get(1).isTerm);
        assertEquals("passport", l1.Terms.get(1).Word);
        assertEquals("have a nice flight", l1.Phrases.get(1).Words);
        assertEquals("We can take a bus downtown.", video.Lessons.get(1).Dias.get(1).Text.en);
    }

    @Test
    public void parsesDictionary() throws Exception {
        File file = new File(INSTALL, "Dic.js");
        Map<String, Dic> byFile = Dics.ParserFromDicJson(file);
        Map<String, Dic> byReader;
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            byReader = Dic.ParserFromJson(in);
        }
        for (Map<String, Dic> dic : Arrays.asList(byFile, byReader)) {
            assertEquals(8, dic.size());
            Dic flight = dic.get("flight");
            assertEquals("[flaɪt]", flight.Phon);
            // The nested entry stays in the text, after a line break.
            assertEquals("n. 班機；飛行\n<take off>\n<plane>", flight.Expl);
            assertEquals(6000, flight.MTC.mtc_begin);
            assertEquals(12000, dic.get("downtown").MTC.mtc_end);
            assertEquals("take off", dic.get("take off").Word);
        }
    }

    @Test
    public void pageSurvivesParcel() throws Exception {
        Page page = Sections.ParserFromJson(new File(INSTALL, "section.js")).GetSection(1).Pages.get(0);
        page.Actions.get(0).MTC.mtc_continue = true;
        Parcel parcel = Parcel.obtain();
        page.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Page back = Page.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(1, back.Num);
        assertEquals("p1.jpg", back.Path);
        assertEquals(600, back.Width);
        assertEquals(800, back.Height);
        assertEquals(2, back.Actions.size());
        Action a1 = back.Actions.get(0);
        assertEquals("Audio", a1.Type);
        assertEquals(1, a1.PageNum);
        assertEquals("Audio/p1a.mp3", a1.MediaPath);
        assertEquals(1, a1.MTC.no);
        assertEquals("p1a", a1.MTC.key);
        assertEquals(2000, a1.MTC.mtc_begin);
        assertEquals(6000, a1.MTC.mtc_end);
        assertTrue(a1.MTC.mtc_continue);
        assertEquals(Arrays.asList("50, 100", "50, 200", "550, 200", "550, 100"), a1.ClickRegions.get(0).Points);
        Action a2 = back.Actions.get(1);
        assertEquals("Audio/p1b.mp3", a2.MediaPath);
        assertNull(a2.MTC);
        assertEquals(Arrays.asList("50, 300", "50, 400", "550, 400", "550, 300"), a2.ClickRegions.get(0).Points);
    }
}
