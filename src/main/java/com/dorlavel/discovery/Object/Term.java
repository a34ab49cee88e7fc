/*
 * Term record with a number, word, lesson, Express text, part of speech, Pronouncing, an example
 * with its translation, and an MTC record.
 */
package com.dorlavel.discovery.Object;

public class Term  {
    public int No;
    public String Word;
    public int Lesson;
    public String Express;
    public String PartOfSpeech;
    public String Pronouncing;
    public String Example;
    public String ExampleTranslate;
    public MTC MTC;
}
