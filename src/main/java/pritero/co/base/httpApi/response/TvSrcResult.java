package pritero.co.tv.httpApi.response;

import java.util.List;

/**
 * 资源集合
 */

public class TvSrcResult {

    /**
     * Kept as the raw string received; nothing here parses or compares it.
     */
    private String updataTime;
    private List<String> mainpage;//主页模块
    private List<String> infoImg;//咨询模块图片
    private List<CourseItem> courseSrc;


    public String getUpdataTime() {
        return updataTime;
    }

    public void setUpdataTime(String updataTime) {
        this.updataTime = updataTime;
    }

    public List<String> getMainpage() {
        return mainpage;
    }

    public void setMainpage(List<String> mainpage) {
        this.mainpage = mainpage;
    }

    public List<String> getInfoImg() {
        return infoImg;
    }

    public void setInfoImg(List<String> infoImg) {
        this.infoImg = infoImg;
    }

    public List<CourseItem> getCourseSrc() {
        return courseSrc;
    }

    public void setCourseSrc(List<CourseItem> courseSrc) {
        this.courseSrc = courseSrc;
    }

    /**
     * Non-static inner class: building one by hand needs an enclosing TvSrcResult instance, as in
     * outer.new CourseItem().
     */
    public class CourseItem{
        public String imageSrc;//图片链接
        public String videoSrc;//视频链接
    }

}
