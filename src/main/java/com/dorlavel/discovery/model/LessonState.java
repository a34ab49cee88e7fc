package com.dorlavel.discovery.model;

import com.dorlavel.discovery.Object.Lesson;
import com.dorlavel.discovery.Object.Page;

import java.util.List;

/**
 * One row of the section list. ordinal is the section id, subtitle and cover the Chinese and
 * English titles, title the cover image file; level is the page count, finished and locked tell
 * whether the section has audio and video; state is a Section.DownloadStatus.
 */
public class LessonState {
    public int ordinal;
    public String subtitle;
    public String cover;
    public String title;
    public List<Lesson> lessons;
    public List<Page> pages;
    public int level;
    public boolean finished;
    public boolean locked;
    public Enum state;
    public int progress;

    public void setState(Enum state) {
        this.state = state;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
