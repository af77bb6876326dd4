package com.mingle.twine.net.api;

public class ApiConstants {
    /**
     * The API server, set by the system property api.base_url.
     */
    public static final String BASE_URL = System.getProperty("api.base_url", "https://api.example.com");
}
