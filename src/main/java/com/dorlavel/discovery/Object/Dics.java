package com.dorlavel.discovery.Object;

import com.google.a.c.a_2;
import com.google.a.e;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.HashMap;
import java.util.List;

public class Dics {
    public List<Dic> Dic;

    /**
     * Reads a JSON object into a HashMap keyed by string; the file reader is left open.
     */
    public static HashMap<String,Dic> ParserFromDicJson( File jsonFile) throws FileNotFoundException {
        e gson = new e();
        BufferedReader in = new BufferedReader(new FileReader(jsonFile));
        HashMap<String, Dic> dic = gson.a(in, new a_2<HashMap<String, Dic>>(){}.getType());
        return dic;
    }
}
