// Stand-in for the yun2win UI kit's string helper (com.y2w.uikit.utils.StringUtil), which can't be
// had here. It does the real work: empty checks and file-type checks on a file-name suffix.
package com.y2w.uikit.utils;

public class StringUtil {

    private static final String[] IMAGE = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
    private static final String[] PDF = {"pdf"};
    private static final String[] DOC = {"doc", "docx", "wps", "rtf"};
    private static final String[] PPT = {"ppt", "pptx", "pps", "ppsx"};
    private static final String[] XLS = {"xls", "xlsx", "csv"};
    private static final String[] TXT = {"txt", "log"};
    private static final String[] ZIP = {"zip", "rar", "7z", "tar", "gz"};
    private static final String[] AUDIO = {"mp3", "wav", "aac", "amr", "m4a", "ogg", "wma", "flac"};
    private static final String[] VIDEO = {"mp4", "avi", "mkv", "mov", "wmv", "flv", "3gp", "rmvb", "rm", "mpg", "mpeg", "ts", "m4v"};

    /**
     * True for null, "" and text of blanks only.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isImageWithSuffixName(String suffix) {
        return matches(suffix, IMAGE);
    }

    public static boolean isPdfFileWithSuffixName(String suffix) {
        return matches(suffix, PDF);
    }

    public static boolean isDocFileWithSuffixName(String suffix) {
        return matches(suffix, DOC);
    }

    public static boolean isPPTFileWithSuffixName(String suffix) {
        return matches(suffix, PPT);
    }

    public static boolean isXlsFileWithSuffixName(String suffix) {
        return matches(suffix, XLS);
    }

    public static boolean isTxtFileWithSuffixName(String suffix) {
        return matches(suffix, TXT);
    }

    public static boolean isZIPFileWithSuffixName(String suffix) {
        return matches(suffix, ZIP);
    }

    public static boolean isAudioWithSuffixName(String suffix) {
        return matches(suffix, AUDIO);
    }

    public static boolean isVideoWithSuffixName(String suffix) {
        return matches(suffix, VIDEO);
    }

    /**
     * The suffix is compared without case and without a leading dot: "JPG", "jpg" and ".jpg" match.
     */
    private static boolean matches(String suffix, String[] names) {
        if (isEmpty(suffix)) {
            return false;
        }
        String s = suffix.trim().toLowerCase();
        if (s.startsWith(".")) {
            s = s.substring(1);
        }
        for (String name : names) {
            if (name.equals(s)) {
                return true;
            }
        }
        return false;
    }
}
