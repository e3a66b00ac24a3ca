/*
 * Holds one resource-collection reply: an update-time string, home-page and info-image string
 * lists, a list of course entries, an image to show while video is paused, and a file-help link.
 * Every field is private and read through getters. videoshowimg and fileHelp have getters only, so
 * nothing in this class assigns them.
 */
package pritero.co.base.httpApi.response;

import java.util.List;

/**
 * 资源集合
 */

public class TvSrcResult {

    /**
     * Kept as an opaque string; nothing here parses or compares it.
     */
    private String updataTime;
    private List<String> mainpage;//主页模块
    private List<String> infoImg;//咨询模块图片
    private List<CourseItem> courseSrc;
    private CommonImg videoshowimg;//视频暂停时展示的图片
    private String fileHelp;//文件帮助的链接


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

    public CommonImg getVideoshowimg() {
        return videoshowimg;
    }

    public String getFileHelp() {
        return fileHelp;
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing TvSrcResult. Its three
     * fields are public and have no accessors.
     */
    public class CourseItem{
        public String imageSrc;//图片链接
        public String videoSrc;//视频链接
        public String type;//课程类型
    }

    /**
     * 一张图片: its id tells whether a cached copy is still current; text is a caption (notice title).
     */
    public static class CommonImg {
        private String id;
        private String text;
        private String imgSrc;//图片链接

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public String getImgSrc() {
            return imgSrc;
        }
    }

}
