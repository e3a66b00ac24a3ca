/*
 * Lets the user pick a name for this TV from four preset names or type a custom one, and uploads
 * the choice to the backend. onResume reads the local user from UserManage and highlights the
 * option matching its stored name. Clicks, a right key press on the custom row and the input
 * dialog all go through selectNamePos to move the highlight and reNameToService to upload. The
 * localUser field loaded in onResume is shared state: reNameToService sends nothing while it is
 * null, and the server callbacks write the confirmed or restored name back into it.
 */
package pritero.co.tv.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.LocalUser;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.response.LoginResult;
import pritero.co.base.httpApi.response.UserInfoResult;
import pritero.co.base.manage.UserManage;
import pritero.co.tv.R;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.ui.widget.DialogInput;

/**
 * 类描述：设置电视名称
 */

public class TvNameActivity extends Activity {

    private Context mContext;
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Clickable rows for the four presets and the custom entry; only the custom row gets a key
     * listener here.
     */
    private RelativeLayout rlay_name_meeting;
    private RelativeLayout rlay_name_office;
    private RelativeLayout rlay_name_parlour;
    private RelativeLayout rlay_name_bedroom;
    private RelativeLayout rlay_name_custom;


    /**
     * Each preset icon shows either the selected or the unselected image; tv_name_custom shows the
     * custom label, with the custom name appended when that option is chosen.
     */
    private ImageView iv_name_meeting;
    private ImageView iv_name_office;
    private ImageView iv_name_parlour;
    private ImageView iv_name_bedroom;
    private TextView tv_name_custom;

    /**
     * Built on the first showCustom call and reused afterwards, so its button listener is attached
     * only once.
     */
    private DialogInput inputDialog;
    /**
     * Refreshed on every onResume, so it holds the user as it was when the screen last came to the
     * front; it stays null if UserManage had no local user.
     */
    private LocalUser localUser;

    /**
     * A constant's toString() returns its name, so these Chinese identifiers are themselves the
     * preset name strings that are compared and uploaded; renaming a constant changes which stored
     * names count as presets.
     */
    public enum tvName{
        会议室电视,
        办公室电视,
        客厅电视,
        卧室电视
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_name);
        mContext = this;
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //初始化选中
        localUser = UserManage.getInstance().getLocalUser();
        // With no local user, nothing is highlighted and the icons keep whatever the layout set.
        if(localUser != null){
            selectName(localUser.getLoginResult().getName());
        }
    }

    /**
     * Maps a stored name to a highlight position: the four presets give 1 to 4, and any other
     * value, null included, gives 5 with the name shown in the custom label, so a null name
     * displays as "自定义名称(null)".
     */
    private void selectName(String name){
        if(tvName.会议室电视.toString().equals(name)){
            selectNamePos(1, null);
        }else if(tvName.办公室电视.toString().equals(name)){
            selectNamePos(2, null);
        }else if(tvName.客厅电视.toString().equals(name)){
            selectNamePos(3, null);
        }else if(tvName.卧室电视.toString().equals(name)){
            selectNamePos(4, null);
        }else{
            selectNamePos(5, name);
        }
    }

    private void initView(){
        rlay_name_meeting = (RelativeLayout)findViewById(R.id.rlay_name_meeting);
        rlay_name_office = (RelativeLayout)findViewById(R.id.rlay_name_office);
        rlay_name_parlour = (RelativeLayout)findViewById(R.id.rlay_name_parlour);
        rlay_name_bedroom = (RelativeLayout)findViewById(R.id.rlay_name_bedroom);
        rlay_name_custom = (RelativeLayout)findViewById(R.id.rlay_name_custom);

        iv_name_meeting = (ImageView)findViewById(R.id.iv_name_meeting);
        iv_name_office = (ImageView)findViewById(R.id.iv_name_office);
        iv_name_parlour = (ImageView)findViewById(R.id.iv_name_parlour);
        iv_name_bedroom = (ImageView)findViewById(R.id.iv_name_bedroom);
        tv_name_custom = (TextView)findViewById(R.id.tv_name_custom);

        //右键弹出自定义名称窗口
        rlay_name_custom.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of DPAD right opens the dialog, so the key-up does not open it
                // a second time; returning false leaves the event unconsumed, so normal key
                // handling still runs.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                    showCustom();
                }
                return false;
            }
        });
    }

    /**
     * A preset row moves the highlight first and then uploads. If the upload fails, onError puts
     * the highlight back. The custom row only opens the dialog, and the upload happens when its
     * button is pressed.
     */
    public void onClick(View v){
        switch (v.getId()){
            case R.id.rlay_name_meeting:
                selectNamePos(1, null);
                reNameToService(tvName.会议室电视.toString());
                break;
            case R.id.rlay_name_office:
                selectNamePos(2, null);
                reNameToService(tvName.办公室电视.toString());
                break;
            case R.id.rlay_name_parlour:
                selectNamePos(3, null);
                reNameToService(tvName.客厅电视.toString());
                break;
            case R.id.rlay_name_bedroom:
                selectNamePos(4, null);
                reNameToService(tvName.卧室电视.toString());
                break;
            case R.id.rlay_name_custom:
                showCustom();
                break;
        }
    }

    /**
     * 选中名称
     */
    private void selectNamePos(int pos, String newName){
        // Positions 1 to 4 mark one preset icon as selected and reset the custom label to plain
        // text. Any other value clears all four icons and appends newName to the label. For
        // example, selectNamePos(5, "书房") shows "自定义名称(书房)". newName is read only in that default
        // branch.
        switch (pos){
            case 1:
                iv_name_meeting.setImageResource(R.mipmap.tvsetting_name_selected);
                iv_name_office.setImageResource(R.mipmap.tvsetting_name_noselect);
                iv_name_parlour.setImageResource(R.mipmap.tvsetting_name_noselect);
                iv_name_bedroom.setImageResource(R.mipmap.tvsetting_name_noselect);
                tv_name_custom.setText("自定义名称");
                break;
            case 2:
                iv_name_meeting.setImageResource(R.mipmap.tvsetting_name_noselect);
                iv_name_office.setImageResource(R.mipmap.tvsetting_name_selected);
                iv_name_parlour.setImageResource(R.mipmap.tvsetting_name_noselect);
                iv_name_bedroom.setImageResource(R.mipmap.tvsetting_name_noselect);
                tv_name_custom.setText("自定义名称");
                break;
            case 3:
                iv_name_meeting.setImageResource(R.mipmap.tvsetting_name_noselect);
                iv_name_office.setImageResource(R.mipmap.tvsetting_name_noselect);
                iv_name_parlour.setImageResource(R.mipmap.tvsetting_name_selected);
                iv_name_bedroom.setImageResource(R.mipmap.tvsetting_name_noselect);
                tv_name_custom.setText("自定义名称");
                break;
            case 4:
                iv_name_meeting.setImageResource(R.mipmap.tvsetting_name_noselect);
                iv_name_office.setImageResource(R.mipmap.tvsetting_name_noselect);
                iv_name_parlour.setImageResource(R.mipmap.tvsetting_name_noselect);
                iv_name_bedroom.setImageResource(R.mipmap.tvsetting_name_selected);
                tv_name_custom.setText("自定义名称");
                break;
            default:
                iv_name_meeting.setImageResource(R.mipmap.tvsetting_name_noselect);
                iv_name_office.setImageResource(R.mipmap.tvsetting_name_noselect);
                iv_name_parlour.setImageResource(R.mipmap.tvsetting_name_noselect);
                iv_name_bedroom.setImageResource(R.mipmap.tvsetting_name_noselect);
                tv_name_custom.setText("自定义名称("+newName+")");
                break;
        }
    }



    /**
     * 更新名称到后台
     * @param tvName 新名称
     */
    private void reNameToService(String tvName){
        // When no local user was loaded, no request is made and the highlight the caller already
        // set stays as it is.
        if(localUser != null){
            LoginResult loginResult = localUser.getLoginResult();
            // The name is written into loginResult before the call because that same object is
            // sent as the request body; a failed call puts the old name back.
            final String oldName = loginResult.getName();
            loginResult.setName(tvName);

            MyApplication.getInstance().getmApi().getDataTemplate().putUserInfo(
                    loginResult.getToken(),
                    loginResult.getId(),
                    loginResult,
                    new MyCallback<UserInfoResult>() {
                        @Override
                        public void onSuccess(UserInfoResult data) {
                            //更新userManage
                            localUser.getLoginResult().setName(data.getName());
                            // The saved name is the one the server returns, not the requested one;
                            // setCurrentUser then stores the updated user in UserManage.
                            UserManage.getInstance().setCurrentUser(localUser);
                            Toast.makeText(MyApplication.getAppContext(), "修改名称("+data.getName()+")成功", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(MyErrorMessage e) {
                            // Restores the stored name and then rebuilds the highlight from it
                            // through selectName, undoing the early selectNamePos done by onClick
                            // or by the dialog.
                            localUser.getLoginResult().setName(oldName);
                            selectName(oldName);
                            Toast.makeText(MyApplication.getAppContext(), "修改名称失败,请重试!", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFinish() {

                        }
                    }
            );
        }
    }

    /**
     * 展示自定义窗口
     */
    private void showCustom(){
        // Later calls skip construction and only show the existing dialog again, keeping whatever
        // text was last typed in it.
        if(inputDialog == null){
            inputDialog = new DialogInput.Builder().CreateDialog(mContext);
            inputDialog.getBtnView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tvName = inputDialog.getInputView().getText().toString();
                    logUtil.d_2("tvname","写入的名称:"+tvName);
                    // If Tool.isEmpty rejects the input, nothing is uploaded or changed and the
                    // dialog stays open.
                    if(!Tool.isEmpty(tvName)){
                        reNameToService(tvName);
                        // The custom highlight is set while the upload is still pending; a failure
                        // later restores the old highlight through onError.
                        selectNamePos(5, tvName);

                        //更新本地用户名称
                        LocalUser localUser = UserManage.getInstance().getLocalUser();
                        // This local variable hides the field. It writes the typed name into
                        // UserManage's user right away, without waiting for the server reply.
                        if (localUser != null) {
                            localUser.getLoginResult().setName(tvName);
                            UserManage.getInstance().setCurrentUser(localUser);
                        }

                        //更新设置主界面名称显示
                        Handler handler= HandlerManage.getInstance().getHandler(HandlerManage.updateType.settingfragment);
                        // The settings screen is told to refresh only if a handler is registered
                        // under settingfragment; otherwise the empty message 20020 is not sent.
                        if(handler != null){
                            handler.sendEmptyMessage(20020);
                        }

                        // The dialog closes only after a name that passes the empty check.
                        inputDialog.dismiss();
                    }
                }
            });
        }
        inputDialog.show();
    }
}
