// Stand-in for ConnectSDK's com.connectsdk.core.SubtitleInfo and its Builder (a subtitle track URL).
package com.connectsdk.core;

public class SubtitleInfo {
    private final String url;
    private final String mimeType;
    private final String label;
    private final String language;

    private SubtitleInfo(Builder builder) {
        url = builder.url;
        mimeType = builder.mimeType;
        label = builder.label;
        language = builder.language;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getLabel() {
        return label;
    }

    public String getLanguage() {
        return language;
    }

    public static class Builder {
        private final String url;
        private String mimeType;
        private String label;
        private String language;

        public Builder(String url) {
            this.url = url;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public SubtitleInfo build() {
            return new SubtitleInfo(this);
        }
    }
}
