package cn.sharesdk.framework;

import android.graphics.Bitmap;

/**
 * Stand-in for the outside share SDK's platform (no registry serves it): a named target of the
 * share sheet and the content to share there, with the members LibShareSDK calls. Title, text and
 * link are handed on to Android's sharing; share type and images are taken and not handed on.
 */
public class Platform {

    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 3;

    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static class ShareParams {

        private String title;
        private String text;
        private String url;
        private String titleUrl;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setShareType(int shareType) {
        }

        public void setImagePath(String imagePath) {
        }

        public void setImageUrl(String imageUrl) {
        }

        public void setImageData(Bitmap imageData) {
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        /** The link: the url, else the title's url. */
        public String getLink() {
            return url != null ? url : titleUrl;
        }
    }
}
