/*
 * All state is one static map that clear replaces and addArticle grows. getArticlesByGroup returns
 * that same map object, so a caller sees later additions until the next clear.
 */
package com.ralmelio.pattweatherapp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The app's in-memory guide links by group, groups and articles in the order they were added.
 * Filled from a worker thread and read on the UI thread, so every method is synchronized.
 */
public class ArticleStore {
    private static LinkedHashMap<String, List<Article>> articlesByGroup = new LinkedHashMap<>();

    /**
     * A new group goes last.
     */
    public static synchronized void addArticle(String group, String title, String url) {
        List<Article> articles = articlesByGroup.get(group);
        // The first article of a group creates its list, and LinkedHashMap keeps insertion order:
        // adding to "A", then "B", then "A" again yields groups A, B.
        if (articles == null) {
            articles = new ArrayList<>();
            articlesByGroup.put(group, articles);
        }
        articles.add(new Article(title, url));
    }

    /**
     * Starts a new map, so a list already showing the old one keeps it until it is set up again.
     */
    public static synchronized void clear() {
        articlesByGroup = new LinkedHashMap<>();
    }

    /**
     * Null while the store holds nothing.
     */
    public static synchronized LinkedHashMap<String, List<Article>> getArticlesByGroup() {
        return articlesByGroup.isEmpty() ? null : articlesByGroup;
    }
}
