package com.priviria.listener.model;

/**
 * One line of the server's episode list, title#url[#description]; index is the line's position.
 */
public class Episode {
    private final int index;
    private final String title;
    private final String url;
    private final String description;

    public Episode(int index, String title, String url, String description) {
        this.index = index;
        this.title = title;
        this.url = url;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }
}
