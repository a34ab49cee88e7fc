/*
 * Phrase record with its number, words, lesson, Express text, dia_mapping list, Example, Loaction
 * and MTC timing.
 */
package com.dorlavel.discovery.Object;

import java.util.List;

public class Phrase  {
    public int No;
    public String Words;
    public int Lesson;

    public String Express;
    public List<String> dia_mapping;
    public String Example;
    public String Loaction;
    public MTC MTC;
}
