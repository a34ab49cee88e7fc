package com.dorlavel.discovery.Object;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class Dics {
    public List<Dic> Dic;

    /**
     * Reads a JSON object into a HashMap keyed by string and closes the file reader.
     */
    public static HashMap<String,Dic> ParserFromDicJson( File jsonFile) throws IOException {
        Gson gson = new Gson();
        try (BufferedReader in = new BufferedReader(new FileReader(jsonFile))) {
            return gson.fromJson(in, new TypeToken<HashMap<String, Dic>>(){}.getType());
        }
    }
}
