/*
 * Stand-in for the TV-control library's subtitle description: a subtitle track's URL, MIME type,
 * language and label, sent with the media.
 */
package com.connectsdk.core;

/**
 * Only the URL can be read back here; Connect SDK's SubtitleInfo also returns the MIME type,
 * language and label, which this stub only prints.
 */
public class SubtitleInfo {

    private final String url;
    private final String mimeType;
    private final String language;
    private final String label;

    private SubtitleInfo(Builder builder) {
        url = builder.url;
        mimeType = builder.mimeType;
        language = builder.language;
        label = builder.label;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return label + " (" + language + ", " + mimeType + ") " + url;
    }

    public static class Builder {
        private final String url;
        private String mimeType;
        private String language;
        private String label;

        public Builder(String url) {
            this.url = url;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public SubtitleInfo build() {
            return new SubtitleInfo(this);
        }
    }
}
