package com.dorlavel.discovery.model;

import com.dorlavel.discovery.Object.MTC;

import java.io.Serializable;

/**
 * One phrase of a lesson with its explanation, example and audio range.
 */
public class PhraseItem implements Serializable {
    public String word;
    public String express;
    public String expressExtra;
    public MTC mtc;

    /**
     * Sets the single word field.
     */
    public void setWords(String word) {
        this.word = word;
    }

    public void setExpress(String express) {
        this.express = express;
    }

    /**
     * The example is stored in expressExtra; there is no example field.
     */
    public void setExample(String example) {
        this.expressExtra = example;
    }

    public void setMtc(MTC mtc) {
        this.mtc = mtc;
    }
}
