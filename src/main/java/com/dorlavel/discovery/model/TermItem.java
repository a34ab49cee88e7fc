/*
 * Holds one vocabulary term of a lesson: its word, pronunciation, part of speech, expression,
 * example with its translation, and timing, each filled through a setter.
 */
package com.dorlavel.discovery.model;

import com.dorlavel.discovery.Object.MTC;

import java.io.Serializable;

/**
 * One vocabulary term of a lesson with its audio range.
 */
public class TermItem implements Serializable {
    public String word;
    public String pronunciation;
    public String partOfSpeech;
    public String expression;
    public String example;
    public String exampleTranslation;
    public MTC timing;

    public void setWord(String word) {
        this.word = word;
    }

    /**
     * Several setter names differ from the fields they fill: setPronouncing sets pronunciation,
     * setExpress sets expression, setExampleTranslate sets exampleTranslation and setMtc sets
     * timing.
     */
    public void setPronouncing(String pronunciation) {
        this.pronunciation = pronunciation;
    }

    public void setPartOfSpeech(String partOfSpeech) {
        this.partOfSpeech = partOfSpeech;
    }

    public void setExpress(String expression) {
        this.expression = expression;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public void setExampleTranslate(String exampleTranslation) {
        this.exampleTranslation = exampleTranslation;
    }

    public void setMtc(MTC timing) {
        this.timing = timing;
    }
}
