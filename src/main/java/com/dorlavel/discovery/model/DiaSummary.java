package com.dorlavel.discovery.model;

import com.dorlavel.discovery.Object.Dia;

import java.io.Serializable;
import java.util.List;

/**
 * One lesson of a section: its id, Chinese and English titles, its dialogue lines and the paths
 * of its media, terms, phrase and explanation audio.
 */
public class DiaSummary implements Serializable {
    public int position;
    public String label;
    public String note;
    /**
     * Dia must be Serializable, or serializing a summary with entries fails with
     * NotSerializableException.
     */
    public List<Dia> entries;
    public String mediaPath;
    public String termsPath;
    public String phrasePath;
    public String explAudioPath;

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getLabel() {
        return label;
    }
}
