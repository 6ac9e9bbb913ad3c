package com.talneren.pelistube.utils;

/**
 * Addresses of the API; each URL ends where the fragments append the page number.
 */
public class ApiResources {

    /** The API server's address, a setting: the stub API on this machine by default. */
    public static String serverUrl = "http://localhost:3000/";
    /** "1" when the sections fill their banner slot. */
    public static String adStatus = "1";

    /**
     * serverUrl must end with "/", since the paths are joined to it without one.
     */
    public String getMoviesUrl() {
        return serverUrl + "movies?page=";
    }

    public String getTvSeriesUrl() {
        return serverUrl + "tvseries?page=";
    }

    /**
     * Here the page is a path segment, as in ".../livetv/page/2".
     */
    public String getLiveTvUrl() {
        return serverUrl + "livetv/page/";
    }
}
