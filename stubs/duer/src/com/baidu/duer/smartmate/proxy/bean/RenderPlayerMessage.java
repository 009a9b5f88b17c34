// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.proxy.bean;

/**
 * 正在播放的内容。
 */
public class RenderPlayerMessage {
    private final String token;
    private final Content content;

    public RenderPlayerMessage(String token, Content content) {
        this.token = token;
        this.content = content;
    }

    public String getToken() {
        return token;
    }

    public Content getContent() {
        return content;
    }

    public static class Content {
        private final String title;
        private final String titleSubtext1;
        private final Art art;

        public Content(String title, String titleSubtext1, Art art) {
            this.title = title;
            this.titleSubtext1 = titleSubtext1;
            this.art = art;
        }

        public String getTitle() {
            return title;
        }

        public String getTitleSubtext1() {
            return titleSubtext1;
        }

        /** 封面，没有封面时为 null */
        public Art getArt() {
            return art;
        }
    }

    public static class Art {
        private final String src;

        public Art(String src) {
            this.src = src;
        }

        public String getSrc() {
            return src;
        }
    }
}
