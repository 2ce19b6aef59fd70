/*
 * Holds one news article's six values as strings set once in the constructor and read through
 * getters; nothing is parsed, so the date stays text.
 */
package com.pellezo.hamrohospital.model;

/**
 * One news article. The url is the article's link, used for sharing.
 */
public class NewsArray {
    String title, image, date, url, content, shortContent;

    /**
     * shortContent is passed in separately rather than cut from content here, so the two need not
     * match.
     */
    public NewsArray(String title, String image, String date, String url, String content, String shortContent) {
        this.title = title;
        this.image = image;
        this.date = date;
        this.url = url;
        this.content = content;
        this.shortContent = shortContent;
    }

    public String getTitle() {
        return this.title;
    }
    public String getImage() {
        return this.image;
    }
    public String getDate() {
        return this.date;
    }
    public String getUrl() {
        return this.url;
    }
    public String getContent() {
        return this.content;
    }
    public String getShortContent() {
        return this.shortContent;
    }

}
