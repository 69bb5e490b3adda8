// Stand-in for RxDownload2's DownloadBean (zlc.season.rxdownload2.entity): what to download and where to save it.
package zlc.season.rxdownload2.entity;

/**
 * Holds a download's URL plus an optional save name and save path, all set through the Builder;
 * any name or path left unset stays null.
 */
public class DownloadBean {
    private final String url;
    private final String saveName;
    private final String savePath;

    private DownloadBean(Builder builder) {
        url = builder.url;
        saveName = builder.saveName;
        savePath = builder.savePath;
    }

    public String getUrl() {
        return url;
    }

    public String getSaveName() {
        return saveName;
    }

    public String getSavePath() {
        return savePath;
    }

    public static class Builder {
        private final String url;
        private String saveName;
        private String savePath;

        public Builder(String url) {
            this.url = url;
        }

        public Builder setSaveName(String saveName) {
            this.saveName = saveName;
            return this;
        }

        public Builder setSavePath(String savePath) {
            this.savePath = savePath;
            return this;
        }

        public DownloadBean build() {
            return new DownloadBean(this);
        }
    }
}
