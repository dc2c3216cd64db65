/*
 * Builds one Gson with default settings when the class loads and hands it out through getInstance,
 * so callers reuse it instead of building their own.
 */
package com.solneto.mobility.client.MobileAgent.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The app's one shared Gson.
 */
public class JsonSerializer {

    private static final JsonSerializer INSTANCE = new JsonSerializer();

    private final Gson gson = new GsonBuilder().create();

    public static JsonSerializer getInstance() {
        return INSTANCE;
    }

    public Gson getGson() {
        return gson;
    }
}
