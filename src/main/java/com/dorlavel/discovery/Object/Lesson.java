/*
 * Lesson record with an id, a type, a LangText title, media fields and a page number, plus Term,
 * Phrase and Dia lists with their paths and a size.
 */
package com.dorlavel.discovery.Object;

import java.util.List;

public class Lesson {
    public int Id;
    public String Type;
    public LangText Title;
    public String MediaPath;
    public String Media;
    public int Page;
    public List<Term> Terms;
    public String TermsPath;
    public List<Phrase> Phrases;
    public String PhrasePath;
    public List<Dia> Dias;
    public String ExplAudio;
    public int fileSize;
}
