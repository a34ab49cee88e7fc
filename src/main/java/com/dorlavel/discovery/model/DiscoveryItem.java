package com.dorlavel.discovery.model;

import com.dorlavel.discovery.Object.DiaDic;
import com.dorlavel.discovery.Object.MTC;

import java.io.Serializable;
import java.util.List;

/**
 * One dialogue line: its Chinese and English text; media is the line's time range and items the
 * dictionary words found in the English text.
 */
public class DiscoveryItem implements Serializable {
    public String title;
    public String subtitle;
    public String textTw;
    /**
     * Setters only assign; items stays null when setItems is never called.
     */
    public String textEn;
    public MTC media;
    /**
     * MTC and DiaDic must be Serializable for a DiscoveryItem that holds them to serialize.
     */
    public List<DiaDic> items;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTextTw(String textTw) {
        this.textTw = textTw;
    }

    public void setTextEn(String textEn) {
        this.textEn = textEn;
    }

    public void setMedia(MTC media) {
        this.media = media;
    }

    public void setItems(List<DiaDic> items) {
        this.items = items;
    }
}
