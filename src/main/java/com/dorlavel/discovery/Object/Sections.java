package com.dorlavel.discovery.Object;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.List;

public class Sections {
    public List<Section> Section;


    /**
     * Parses the whole file into one Sections object; the reader is not closed here.
     */
    public static Sections ParserFromJson(File jsonFile) throws FileNotFoundException {
        Gson gson = new Gson();
        BufferedReader in = new BufferedReader(new FileReader(jsonFile));
        Sections mgz = gson.fromJson(in,Sections.class);
        return mgz;
    }

    /**
     * Linear search by Id; returns null when no section matches.
     */
    public Section GetSection(int id){
        // Throws if the Section list is null.
        for (Section sec:this.Section
             ) {
            if(sec.Id == id) return sec;
        }
        return null;
    }

}
