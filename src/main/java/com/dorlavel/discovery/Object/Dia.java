/*
 * Plain numbered entry with a LangText title and text, an MTC record and a DiaDic list.
 */
package com.dorlavel.discovery.Object;

import java.util.List;

public class Dia {
    public int No;
    public LangText Title;
    public MTC MTC;
    public LangText Text;
    public List<DiaDic> diadic;
}
