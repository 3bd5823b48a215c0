/*
 * Backs an expandable list from two views of the same data: groupTitles fixes the order and number
 * of groups, and articlesByGroup supplies each group's articles, looked up by title on every call.
 * Row views for both groups and children come from one helper, which inflates a framework layout
 * only when no recycled view is offered and then sets that row's text.
 */
package com.ralmelio.pattweatherapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Shows each group's title and, under it, its articles' titles, with the framework's simple
 * list-item layouts.
 */
public class ArticleListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<String> groupTitles;
    private final LinkedHashMap<String, List<Article>> articlesByGroup;

    public ArticleListAdapter(Context context, List<String> groupTitles, LinkedHashMap<String, List<Article>> articlesByGroup) {
        this.context = context;
        this.groupTitles = groupTitles;
        this.articlesByGroup = articlesByGroup;
    }

    @Override
    public int getGroupCount() {
        return groupTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every title in groupTitles must be a key of the map, because list positions index
        // groupTitles and only then reach the map.
        return articlesByGroup.get(groupTitles.get(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return groupTitles.get(groupPosition);
    }

    @Override
    public Article getChild(int groupPosition, int childPosition) {
        return articlesByGroup.get(groupTitles.get(groupPosition)).get(childPosition);
    }

    /**
     * Ids are plain positions, which is why hasStableIds returns false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return textView(android.R.layout.simple_expandable_list_item_1, getGroup(groupPosition), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return textView(android.R.layout.simple_list_item_1, getChild(groupPosition, childPosition).getTitle(), convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets taps on an article row reach the list's child-click listener.
        return true;
    }

    private View textView(int layout, String text, View convertView, ViewGroup parent) {
        // A recycled view comes from the same kind of row, group or child, so it already has the
        // right layout and only its text1 needs resetting.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(text);
        return convertView;
    }
}
