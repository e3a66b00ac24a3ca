/*
 * Holds one parsed stroke: its id, type, file, optional page, colour string and list of points;
 * only id has a setter.
 */
package pritero.co.tv.ui.paint;

import java.util.List;

/**
 * 画笔: one stroke drawn on a file, the JSON content of a "mark" session message. Points are
 * fractions of the image (0 to 1); a stroke with a pageId belongs to that page only.
 */
public class Paintinfo {
    private String id;          // the session message's id
    private String type;        // "stroke"
    private String fileId;
    private String pageId;
    private String color;       // e.g. "#ff0000"
    private List<Point> points;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getFileId() {
        return fileId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getColor() {
        return color;
    }

    public List<Point> getPoints() {
        return points;
    }

    /**
     * x and y are fractions, so a point is placed by multiplying by the image size: x 0.25 on a
     * 1920-pixel-wide image is pixel 480.
     */
    public static class Point {
        private float x;
        private float y;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }
}
