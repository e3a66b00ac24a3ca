package pritero.co.base.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.httpApi.api.ApiTemplate;
import pritero.co.base.manage.PrefManage;

/**
 * The Application: holds the shared Gson and preferences, and the open activities for exit().
 */
public class MyApplication extends Application {

    private static MyApplication instance;
    private Gson mGson;
    private PrefManage prefManage;
    private ApiTemplate mApi;
    private final List<Activity> activities = new ArrayList<Activity>();

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mGson = new Gson();
        prefManage = new PrefManage(this);
        mApi = new ApiTemplate(Volley.newRequestQueue(this));
    }

    public Gson getmGson() {
        return mGson;
    }

    public ApiTemplate getmApi() {
        return mApi;
    }

    public PrefManage getPrefManage() {
        return prefManage;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Finishes every activity added through addActivity.
     */
    public void exit() {
        for (Activity activity : activities) {
            if (!activity.isFinishing())
                activity.finish();
        }
        activities.clear();
    }
}
