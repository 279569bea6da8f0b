/*
 * Holds one URL string, empty unless passed to the constructor.
 */
package com.se.model;

public class UrlInfo {
    protected String url = "";

    public UrlInfo() {
    }

    public UrlInfo(String url) {
        this.url = url;
    }
}
