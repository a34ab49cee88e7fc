/*
 * Wraps the Section list read from a JSON file. ParserFromJson fills it with Gson, and GetSection
 * looks up one section by Id.
 */
package com.dorlavel.discovery.Object;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class Sections {
    public List<Section> Section;


    /**
     * Parses the whole file into one Sections object and closes the reader.
     */
    public static Sections ParserFromJson(File jsonFile) throws IOException {
        Gson gson = new Gson();
        try (BufferedReader in = new BufferedReader(new FileReader(jsonFile))) {
            return gson.fromJson(in,Sections.class);
        }
    }

    /**
     * Linear scan that returns the first Section with a matching Id, or null when none matches. It
     * throws if the list is null.
     */
    public Section GetSection(int id){
        for (Section sec:this.Section
             ) {
            if(sec.Id == id) return sec;
        }
        return null;
    }

}
