/*
 * Plain holder for one home-page entry: a name string, a list of item strings, a background string
 * and a list of video-introduction links. Each setter stores the reference it is given and each
 * getter returns it, so a change made through a returned list also changes this object.
 */
package pritero.co.tv.httpApi.response;

import java.util.List;

public class MainPageItem {
    private String mainPage;
    private List<String> mainPageItem;
    private String mainPageItemBg;
    private List<String> mainPageItemVideo;//视频介绍链接

    public String getMainPage() {
        return mainPage;
    }

    public void setMainPage(String mainPage) {
        this.mainPage = mainPage;
    }

    public String getMainPageItemBg() {
        return mainPageItemBg;
    }

    public void setMainPageItemBg(String mainPageItemBg) {
        this.mainPageItemBg = mainPageItemBg;
    }

    public List<String> getMainPageItem() {
        return mainPageItem;
    }

    public void setMainPageItem(List<String> mainPageItem) {
        this.mainPageItem = mainPageItem;
    }

    public List<String> getMainPageItemVideo() {
        return mainPageItemVideo;
    }

    public void setMainPageItemVideo(List<String> mainPageItemVideo) {
        this.mainPageItemVideo = mainPageItemVideo;
    }
}
