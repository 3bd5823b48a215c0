/*
 * Immutable pair of a display title and a link address, stored in ArticleStore groups and shown as
 * rows by ArticleListAdapter.
 */
package com.ralmelio.pattweatherapp;

/**
 * One guide link: the title shown in the list and the url opened on a tap.
 */
public class Article {
    private final String title;
    private final String url;

    public Article(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
