/*
 * Holds app-wide constants: server endpoints for chat, enterprise data, updates, tokens, search
 * and embedded web pages, plus paging sizes, file paths and preference keys. The two path fields
 * are computed once, when the class is first loaded.
 */
package pritero.co.im.common;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;

public class Config {

    public static final boolean Client_Mock = true;

    public static final String Host_Port = "http://im.yun2win.com";       // 聊天服务器

    public static final String DataHost_Port = "http://enterprise.yun2win.com";

    public static final String Host_Update = "http://update.yun2win.com:8888";

    // 聊天获取token地址
    public static final String Token_Get = "http://console.yun2win.com/oauth/token";
    /**
     * Ends with a space so that appending a token directly yields the standard bearer form of an
     * HTTP Authorization value.
     */
    public static final String Token_Prefix = "Bearer ";

    // 获取搜索分类
    public static final String Search_Category = "http://search.yun2win.com/getSearchCategory";

    // 全文检索
    public static final String Search_Result = "http://enterprise.yun2win.com/#/search/index.html";

    // 打开小程序
    public static final String Service_Host = "http://enterprise.yun2win.com/#/consultation/home.html";
    // 打开fileFolder
    public static final String File_Host = "http://enterprise.yun2win.com/#/imGroupFile/index.html";

    // 打开 webView
    public static final String WebView_Work = "http://enterprise.yun2win.com";

    public static final int LOAD_MESSAGE_COUNT = 20;

    public static final int Meeting_add_Total = 5;

    public static final String CACHE_PATH_FILE = Tool.getSavePath("knocktv/file");
    /**
     * Evaluated during class loading, so the application context must exist before Config is first
     * touched. getExternalFilesDir can return null when external storage is unavailable, and that
     * would fail class initialisation. The trailing slash lets file names be appended directly.
     */
    public static final String DEFAULT_PATH_FILE = MyApplication.getAppContext().getExternalFilesDir(null).getAbsolutePath() + "/";

    /**
     * Storage keys for the cached user info and the IM token.
     */
    public static final String UserInfo = "knocktv_user_info";
    public static final String UserMToken = "knocktv_user_imtoken";

    // 声网
    public static final String AgoraVendorKey = "YOUR_AGORA_VENDOR_KEY";
    public static final String COMPAMY_NAME = "knocktv";
}
