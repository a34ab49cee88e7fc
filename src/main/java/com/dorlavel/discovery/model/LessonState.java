package com.dorlavel.discovery.model;

import com.dorlavel.discovery.Object.Lesson;
import com.dorlavel.discovery.Object.Page;

import java.util.List;

/**
 * One row of the section list: the section's id, Chinese and English titles, cover image file,
 * lessons, pages and page count, whether it has audio and video; state is a
 * Section.DownloadStatus.
 */
public class LessonState {
    /**
     * Not Serializable, unlike the other model classes.
     */
    public int id;
    public String titleTw;
    public String titleEn;
    public String coverPath;
    public List<Lesson> lessons;
    public List<Page> pages;
    public int pageCount;
    public boolean hasAudio;
    public boolean hasVideo;
    /**
     * Raw Enum: nothing at compile time keeps other enums out, so readers must treat it as a
     * Section.DownloadStatus.
     */
    public Enum state;
    public int progress;

    public void setState(Enum state) {
        this.state = state;
    }

    public int getId() {
        return id;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
