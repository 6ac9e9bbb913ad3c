/*
 * A mutable record filled one field at a time through setters, with each field null until it is
 * set. Only the title, image URL and description can be read back, and those are what the adapters
 * show on each card.
 */
package com.talneren.pelistube.models;

/**
 * One entry of a section's list: a movie, a TV series or a live TV channel.
 */
public class MediaItem {

    private String id;
    private String title;
    /**
     * The address each card's image is fetched from.
     */
    private String imageUrl;
    private String posterUrl;
    private String description;
    private String videoType;

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }
}
