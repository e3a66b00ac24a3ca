/*
 * onCreate fills the static instance and its shared objects before any activity runs. getInstance
 * and getAppContext give code that holds no Context a way to reach them.
 */
package pritero.co.base.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.iflytek.cloud.SpeechSynthesizer;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.httpApi.api.ApiTemplate;
import pritero.co.base.manage.PrefManage;
import pritero.co.im.service.LocalLoginService;
import pritero.co.tv.aidl.ImAidlManage;

/**
 * The Application: holds the shared Gson, API, speaker and preferences, and the open activities
 * for exit(); it starts the IM login and links the UI to the IM side.
 */
public class MyApplication extends Application {

    /**
     * Set at the start of onCreate; before that getInstance returns null and getAppContext throws
     * a NullPointerException.
     */
    private static MyApplication instance;
    private Gson mGson;
    private PrefManage prefManage;
    private ApiTemplate mApi;
    private SpeechSynthesizer mTts;
    /**
     * Strong references kept until exit(); nothing shown removes an activity sooner.
     */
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
        // Every request sent through mApi goes through this one queue.
        mApi = new ApiTemplate(Volley.newRequestQueue(this));
        mTts = SpeechSynthesizer.createSynthesizer(this, null);
        // The IM side logs the device in; the UI side links to it.
        startService(new Intent(this, LocalLoginService.class));
        ImAidlManage.getInstance().attemptToBindService();
    }

    public Gson getmGson() {
        return mGson;
    }

    public ApiTemplate getmApi() {
        return mApi;
    }

    public SpeechSynthesizer getmTts() {
        return mTts;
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
            // An activity that is already finishing is skipped, so finish() isn't asked twice.
            // Clearing the list afterwards makes a second exit() do nothing.
            if (!activity.isFinishing())
                activity.finish();
        }
        activities.clear();
    }
}
