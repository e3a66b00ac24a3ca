/*
 * Read-only UI content apart from SrcItem.setSrc. Every nested object and list is null when its
 * key is missing, so check each level before going deeper.
 */
package pritero.co.base.httpApi.response;

import java.util.List;

/**
 * UI界面数据 (binding): logo, notice, home carousel, about pages and the mall.
 * The JSON keys logo, notice, home, about and emall are compared by ServiceSrcManage.
 */
public class UIMangerResult {
    private SrcItem logo;
    private SrcItem notice; // 公告
    private Home home; // 首页
    /**
     * A list of pages, each a SrcItem; it is null, not empty, when the key is absent.
     */
    private List<SrcItem> about; // 关于
    private Emall emall; // 商城, null when there is none

    public SrcItem getLogo() {
        return logo;
    }

    public SrcItem getNotice() {
        return notice;
    }

    public Home getHome() {
        return home;
    }

    public List<SrcItem> getAbout() {
        return about;
    }

    public Emall getEmall() {
        return emall;
    }

    /**
     * 一个素材: image src, text, and a link opened by linkType ("image" or "video").
     */
    public static class SrcItem {
        private String src;
        private String text;
        private String link;
        /**
         * linkType decides how link is opened, so read the two together.
         */
        private String linkType;

        public String getSrc() {
            return src;
        }

        /**
         * The only setter in this class, so src alone can be replaced after parsing.
         */
        public void setSrc(String src) {
            this.src = src;
        }

        public String getText() {
            return text;
        }

        public String getLink() {
            return link;
        }

        public String getLinkType() {
            return linkType;
        }
    }

    /**
     * 首页数据
     */
    public static class Home {
        /**
         * Each entry is one carousel slide with a variant per platform.
         */
        private List<ConnectItem> connected; // 绑定后首页轮播

        public List<ConnectItem> getConnected() {
            return connected;
        }
    }

    /**
     * 一张轮播图, per platform of the bound user; all is the fallback.
     */
    public static class ConnectItem {
        /**
         * Pick the field for the bound user's platform and use all when it is null. For example,
         * an ios user with ios null gets all.
         */
        private SrcItem pc;
        private SrcItem ios;
        private SrcItem wx;
        private SrcItem android;
        private SrcItem all;

        public SrcItem getPc() {
            return pc;
        }

        public SrcItem getIos() {
            return ios;
        }

        public SrcItem getWx() {
            return wx;
        }

        public SrcItem getAndroid() {
            return android;
        }

        public SrcItem getAll() {
            return all;
        }
    }

    /**
     * 商城
     */
    public static class Emall {
        private List<EmallPage> pages;

        public List<EmallPage> getPages() {
            return pages;
        }

        /**
         * 商城的一页
         */
        public static class EmallPage {
            private List<EmallPageItem> list;

            public List<EmallPageItem> getList() {
                return list;
            }

            /**
             * 页内一个条目, placed on a grid by row/col and spanning rowspan/colspan cells.
             */
            public static class EmallPageItem {
                /**
                 * Zero-based or not, an item covers rows row to row + rowspan - 1 and columns col
                 * to col + colspan - 1. For example, row 1 with rowspan 2 fills rows 1 and 2.
                 */
                private int row;
                private int col;
                private int rowspan;
                private int colspan;
                private String src;
                private String title1; // 名称
                private String title2; // 价格
                private String link;
                private String linkType;

                public int getRow() {
                    return row;
                }

                public int getCol() {
                    return col;
                }

                public int getRowspan() {
                    return rowspan;
                }

                public int getColspan() {
                    return colspan;
                }

                public String getSrc() {
                    return src;
                }

                public String getTitle1() {
                    return title1;
                }

                public String getTitle2() {
                    return title2;
                }

                public String getLink() {
                    return link;
                }

                public String getLinkType() {
                    return linkType;
                }
            }
        }
    }
}
