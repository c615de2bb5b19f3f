/*
 * Stand-in for the TV-control library's media description: what the app sends a device to play
 * (URL, MIME type, title, description, icon URL, subtitle track).
 */
package com.connectsdk.core;

/**
 * Only the URL, MIME type and subtitle track can be read back here, and title, description and
 * icon show up only in toString; Connect SDK's MediaInfo also has getTitle, getDescription and
 * getImages.
 */
public class MediaInfo {

    private final String url;
    private final String mimeType;
    private final String title;
    private final String description;
    private final String icon;
    private final SubtitleInfo subtitleInfo;

    private MediaInfo(Builder builder) {
        url = builder.url;
        mimeType = builder.mimeType;
        title = builder.title;
        description = builder.description;
        icon = builder.icon;
        subtitleInfo = builder.subtitleInfo;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public SubtitleInfo getSubtitleInfo() {
        return subtitleInfo;
    }

    @Override
    public String toString() {
        return title + " (" + mimeType + ", " + description + ", icon " + icon + ") " + url
                + (subtitleInfo == null ? "" : ", subtitles " + subtitleInfo);
    }

    public static class Builder {
        private final String url;
        private final String mimeType;
        private String title;
        private String description;
        private String icon;
        private SubtitleInfo subtitleInfo;

        public Builder(String url, String mimeType) {
            this.url = url;
            this.mimeType = mimeType;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setIcon(String icon) {
            this.icon = icon;
            return this;
        }

        public Builder setSubtitleInfo(SubtitleInfo subtitleInfo) {
            this.subtitleInfo = subtitleInfo;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
