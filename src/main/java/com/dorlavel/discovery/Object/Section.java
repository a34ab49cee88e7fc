/*
 * Section record with an id, a LangText title, a page count, lessons and pages, and free, audio
 * and video flags. It also holds a size and a download state that starts at None.
 */
package com.dorlavel.discovery.Object;

import java.util.List;

public class Section {
    public enum DownloadStatus{
        None,Waiting,Downloading,Canceling,Unziping,Downloaded
    }

    public int Id;
    public LangText Title;
    public int PageCount;
    public List<Lesson> Lessons;
    public boolean IsFree;
    public boolean hasAudio;
    public boolean hasVideo;
    public int fileSize;
    public List<Page> Pages;
    public DownloadStatus downloadStatus = DownloadStatus.None;
}
