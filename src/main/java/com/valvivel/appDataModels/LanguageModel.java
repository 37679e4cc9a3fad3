/*
 * Holds the selectable languages, each an ID with a display name, parsed from the reply's data
 * array into a lazily created shared instance that setModel can replace.
 */
package com.valvivel.appDataModels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LanguageModel
{
    private static LanguageModel instance = null;

    public static LanguageModel getInstance()
    {
        if (instance == null)
        {
            instance = new LanguageModel();
        }
        return instance;
    }

    public void setModel(LanguageModel model)
    {
        instance = model;
    }

    public Response response;

    public LanguageModel()
    {
        response = new Response();
    }

    public class Response
    {
        public String message;
        public String code;
        @SerializedName("data")
        public ArrayList<Language> languageList;

        /**
         * The list starts empty so it can be iterated before any reply arrives.
         */
        public Response()
        {
            languageList = new ArrayList<>();
        }
    }

    public class Language
    {
        public String languageID;
        public String langName;
    }
}
