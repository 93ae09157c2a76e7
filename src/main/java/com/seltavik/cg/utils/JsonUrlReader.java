package com.seltavik.cg.utils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class JsonUrlReader {

    /** The text that the URL answers; an empty text when the request fails. */
    public String getJsonFromUrl(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, a malformed URL included, gives the same result as an empty answer.
            return "";
        }
    }
}
