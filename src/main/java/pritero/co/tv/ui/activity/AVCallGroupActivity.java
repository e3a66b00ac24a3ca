/*
 * Runs a multi-party video call on the device. It loads the session, then its members and a
 * channel key over HTTP, joins an Agora channel and tiles every participant into a grid layout or
 * a large-screen layout. UI changes go through myHandler, which handles internal 11000-range codes
 * and the 200xx codes from other components. Engine callbacks in MessageHandler post to myHandler
 * or use runOnUiThread. hasJoinList is the shared state: index 0 is the main tile, and a
 * pseudo-member with uid 0 shows a shared file for the member named by its relateUid. Startup runs
 * getSessionInfo, getSessionMembers, getAgoraKey, then initAgora.
 */
package pritero.co.tv.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tendcloud.tenddata.TCAgent;
import com.y2w.uikit.utils.StringUtil;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.AvSessionInfo;
import pritero.co.base.entities.CallInfo;
import pritero.co.base.entities.ContactsInfo;
import pritero.co.base.entities.LocalUser;
import pritero.co.base.httpApi.api.ApiTemplate;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.messages.AvMessage;
import pritero.co.base.httpApi.messages.PushData;
import pritero.co.base.httpApi.messages.SyncMessage;
import pritero.co.base.httpApi.messages.TvMessageForIm;
import pritero.co.base.httpApi.request.AvcallStatis;
import pritero.co.base.httpApi.request.GetAgorakey;
import pritero.co.base.httpApi.request.MarkSession;
import pritero.co.base.httpApi.request.QueryParameter;
import pritero.co.base.httpApi.request.SessionExtend;
import pritero.co.base.httpApi.request.SessionMessage;
import pritero.co.base.httpApi.response.FilePdfInfoResult;
import pritero.co.base.httpApi.response.GetAgorakeyResult;
import pritero.co.base.httpApi.response.MarkSessionResult;
import pritero.co.base.httpApi.response.SessionMembersResult;
import pritero.co.base.httpApi.response.SessionMessageResult;
import pritero.co.base.httpApi.response.SessionResult;
import pritero.co.base.httpApi.response.UserFileResult;
import pritero.co.base.httpApi.response.UserInfoResult;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.base.widget.MyProgressDialog;
import pritero.co.tv.R;
import pritero.co.tv.agora.AgoraManage;
import pritero.co.tv.agora.BaseEngineEventHandler;
import pritero.co.tv.aidl.ImAidlManage;
import pritero.co.tv.manage.CallManage;
import pritero.co.tv.manage.ContactsManage;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.manage.ImageHandler;
import pritero.co.tv.manage.PdfManage;
import pritero.co.tv.manage.TvFileManage;
import pritero.co.tv.ui.widget.DialogAddMembersNew;
import pritero.co.tv.ui.widget.DialogChoice;
import pritero.co.tv.ui.widget.DialogChoiceDelay;
import pritero.co.tv.ui.widget.DialogError;
import pritero.co.tv.ui.widget.DialogPay;
import pritero.co.tv.ui.widget.DialogTvFile;

public class AVCallGroupActivity extends AppCompatActivity implements View.OnClickListener
{
    private String TAG = AVCallGroupActivity.class.getSimpleName();
    private Context mContext = this;

    private ApiTemplate mApi;
    /**
     * Static, so it outlives this instance; it is read in onCreate, and onNewIntent does nothing
     * further when it is still null.
     */
    private static LocalUser localUser;
    private PrefManage prefManage;
    private AgoraManage agoraManage;

    private RtcEngine rtcEngine;
    /**
     * Uid injected by the slash and minus keys in onKeyDown; it steps by 10, so the synthetic
     * members are 1012, 1022 and so on, and their last digit is never 4.
     */
    private static int textUid = 1002;//临时用户id
    /**
     * Engine uid of the local member: the login id with the digit 4 appended, e.g. login id "123"
     * gives 1234. myId/10 recovers the login id for server calls, and myId%10 is the device digit.
     * The login id must have at most nine digits so the result fits an int.
     */
    private int myId;
    private Bitmap pointBitmap ;
    /**
     * Static and reset in onCreate and onNewIntent. It turns true only in onAudioVolumeIndication,
     * when the local entry (uid 0) first reports a volume above zero.
     */
    private static boolean hasMic = false;//是否有麦
    /**
     * Set true by onCameraReady. onJoinChannelSuccess reads it to decide whether to schedule a
     * camera switch 3 seconds after joining.
     */
    private static boolean hasCream = false;//是否有摄像头
    /**
     * Audio state shown by SHOW_AUDIOD_STATUS: -1 before joining, 0 while detecting, 1 mic and
     * speaker on, 2 both off, 3 mic on and speaker off, 4 mic off and speaker on. Toggles move
     * only between 1 and 4, so they do nothing while it is -1 or 0.
     */
    private static int audioStatus = -1;//设备状态
    /**
     * Built on first use in showMenuBar from the menu width at that moment, then reused.
     */
    private Animation animMenuIn, animMenuExit;

    private AvSessionInfo avSessionInfo;
    private MyProgressDialog proDialog;

    private TextView tv_title;//标题
    private TextView tv_time;//通话时长
    private TextView tv_avcall_status;//通话状态

    private LinearLayout llay_avcall_uplink;
    private LinearLayout llay_avcall_downlink;
    private LinearLayout llay_avcall_filebtn;
    private ImageView iv_avcall_uplink;
    private ImageView iv_avcall_downlink;
    private RelativeLayout rlay_avcall_main;
    private RelativeLayout rlay_avcall_float;
    private LinearLayout rlay_avcall_menu;
    private TextView tv_avcall_menu_file_text;
    private TextView tv_avcall_menu_add_text;
    private TextView tv_avcall_menu_mic_text;
    private TextView tv_avcall_menu_camera_text;
    private DialogError dialogError;//错误提示
    private DialogPay dialogPay;//计费提示
    private DialogTvFile dialogTvFile;//电视文件
    private DialogChoiceDelay dialogChoiceDelay;//开启视频邀请
    private ViewGroup lay_video_all;
    private String role;//角色

    /**
     * Displayed members in tile order; index 0 is always the main tile. onUserJoined caps it at 8
     * entries. It holds the local member and, in large mode, the uid 0 file tile as well.
     */
    private List<UserState> hasJoinList;//所有成员的状态
    /**
     * Members who joined while hasJoinList was full. removeRemoteVideo promotes the first one each
     * time a removal is processed.
     */
    private List<UserState> noShowList;//未被显示的成员
    /**
     * Uids as strings whose onRemoteVideoStats reports are ignored for 6 seconds after
     * onUserMuteVideo. This keeps a zero-bitrate report from overriding the mute state just
     * applied.
     */
    private List<String> loseStatsUids;//过滤错误状态消息

    private CallInfo callInfo;

    /**
     * Statistics request body, built once by sendStatis and reset to null when onNewIntent
     * switches calls.
     */
    private AvcallStatis avcallStatis;

    /**
     * Call duration in seconds. onRtcStats overwrites it with the engine's total, and each
     * SHOW_VIDEO_TIME tick adds one.
     */
    private int videoTime = 0;
    /**
     * Slot count of the layout now inflated: 2, 3, 5 or 7 for grids, -1 for the large layout, 0
     * after onNewIntent clears everything. changeAllVideoLayout compares against it to avoid
     * re-inflating.
     */
    private int viewItemCount = 0;
    /**
     * Id of the session message that carries the file this device shares. shareFile sets it, and
     * the page buttons send it so receivers can match the file.
     */
    private String mid;//标识推屏消息标识
    private boolean isShowLarge = false;//大屏显示标识
    /**
     * Decides whether cancelling the progress dialog finishes the activity. The latest
     * showProgress call sets it.
     */
    private boolean isProgressFinish=false;
    /**
     * Decides whether the error dialog's button finishes the activity. The latest showError call
     * sets it, even while a dialog is already open.
     */
    private boolean isErrorFinish=false;

    /**
     * Slot ids for each grid size. getEmptyViewId fills them in array order, and each array's
     * length is that layout's capacity.
     */
    private int[] viewIdList2 = {R.id.avcall_video_2_0, R.id.avcall_video_2_1};
    private int[] viewIdList3 = {R.id.avcall_video_3_0, R.id.avcall_video_3_1, R.id.avcall_video_3_2};
    private int[] viewIdList5 = {R.id.avcall_video_5_0, R.id.avcall_video_5_1, R.id.avcall_video_5_2, R.id.avcall_video_5_3, R.id.avcall_video_5_4};
    private int[] viewIdList7 = {R.id.avcall_video_7_0, R.id.avcall_video_7_1, R.id.avcall_video_7_2, R.id.avcall_video_7_3,R.id.avcall_video_7_4, R.id.avcall_video_7_5, R.id.avcall_video_7_6};
    /**
     * Eight slots for the large layout. Index 0 is the main area, and the rest sit in the strip
     * that changeAllVideoLayout brings to the front.
     */
    private int[] viewIdListMax = {R.id.avcall_video_large_0, R.id.avcall_video_large_1, R.id.avcall_video_large_2, R.id.avcall_video_large_3,
            R.id.avcall_video_large_4,R.id.avcall_video_large_5, R.id.avcall_video_large_6,R.id.avcall_video_large_7};

    /**
     * The local member's entry from the members list. Its extend JSON is changed and written back
     * by updataAnswerInfo and by the page buttons.
     */
    private SessionMembersResult.Members myMemberInfo;

    /**
     * Codes in the 11000 range are posted from inside this class. The 200xx cases below are
     * handled by the same callback; some are posted here too (20010 and 20016), and others come
     * from whatever posts to the handler registered with HandlerManage.
     */
    private static final int SHOW_VIDEO_TIME = 11000;
    private static final int REFRESH_VIEW = 11001;
    private static final int JOIN_SUCCESS = 11002;
    private static final int REMOVE_VIEW = 11004;
    private static final int LOCAL_JOIN_SUCCESS = 11005;
    private static final int CHANGE_LAYOUT = 11006;
    private static final int SEND_STATIS = 11007;
    private static final int EXCHANGE_VIEW = 11008;
    private static final int EXCHANGE_CAMERA = 11009;
    private static final int MIC_STATUS = 11010;
    private static final int SHOW_AUDIOD_STATUS = 11011;
    private static final int SAVE_MEETING_INFO = 11012;
    private static final int SET_CAMERA = 11013;
    private static final int SHOW_USER_INFO = 11014;
    private static final int SHOW_PROGRESS = 11015;
    private static final int HIDE_PROGRESS = 11016;
    private static final int SHOW_ERROR = 11017;
    private static final int REMOVE_LOSE_UID = 11018;
    private static final int JOIN_CHANGE_FAILD = 11019;
    private static final int HIDE_MENU_BAR = 11020;
    private static final int SHOW_PAY = 11021;
    private static final int SHOW_TV_FILE = 11023;
    /**
     * Created on the main thread during construction, so every case below runs on the UI thread.
     * This is what lets engine callbacks hand UI work over by posting a code.
     */
    private Handler myHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // One tick adds one second. onRtcStats schedules a tick one second after each
                // stats report.
                case SHOW_VIDEO_TIME://更新通话时长
                    if(tv_time!=null)
                    {
                        tv_time.setText(Tool.stringForTimeAuto(++videoTime));
                    }
                    break;

                // obj is a boxed engine uid. refreshVideoViews ignores uids that are not in
                // hasJoinList.
                case REFRESH_VIEW://刷新view状态
                    refreshVideoViews((int)msg.obj);
                    break;

                // A remote member, or the local member after becoming broadcaster, is in
                // hasJoinList and needs a tile and contact details.
                case JOIN_SUCCESS://远端加入频道成功
                    int uid = (int) msg.obj;
                    addRemoteVideo(uid);
                    getUserInfo(uid);
                    // If the joining member owns the file recorded in the session extend, the call
                    // switches to large mode and loads that file through showSessionFile.
                    if(avSessionInfo.getSessionExtend()!=null&&avSessionInfo.getSessionExtend().getFileOwnUid()==uid)
                    {
                        isShowLarge = true;
                        changeAllVideoLayout();
                        showSessionFile();
                    }
                    else
                    {
                        // Size 2 without large mode means the local member plus one newcomer. Size
                        // 3 in large mode means the same pair plus the file tile. In both cases
                        // the newcomer goes straight onto the main tile.
                        if(hasJoinList.size()==2&&!isShowLarge||hasJoinList.size()==3&&isShowLarge)
                        {
                            isShowLarge = true;
                            changeAllVideoLayout();
                            exchangVideoView(uid);
                        }else
                        {
                            // Any other join only schedules a relayout 1 second later. Removing
                            // first means a burst of joins produces a single relayout.
                            myHandler.removeMessages(CHANGE_LAYOUT);
                            myHandler.sendEmptyMessageDelayed(CHANGE_LAYOUT, 1000);
                        }
                    }

                    break;

                // Posted by initAgora as soon as joinChannel returns 0, before the engine confirms
                // the join.
                case LOCAL_JOIN_SUCCESS://成功加入频道
                    int localUid = (int) msg.obj;
                    getUserInfo(localUid);
                    myHandler.removeMessages(CHANGE_LAYOUT);
                    myHandler.sendEmptyMessageDelayed(CHANGE_LAYOUT, 1000);
                    break;

                // After the tile is removed, the relayout is debounced by 1 second, like joins.
                case REMOVE_VIEW://远程用户离开频道
                    removeRemoteVideo((int)msg.obj);
                    myHandler.removeMessages(CHANGE_LAYOUT);
                    myHandler.sendEmptyMessageDelayed(CHANGE_LAYOUT, 1000);
                    break;

                case CHANGE_LAYOUT://重排view
                    changeAllVideoLayout();
                    break;

                // Reposts itself every 60 seconds. The first post comes from onJoinChannelSuccess,
                // and onNewIntent and onDestroy cancel the cycle.
                case SEND_STATIS://1分钟上传一次状态
                    sendStatis();
                    myHandler.removeMessages(SEND_STATIS);
                    myHandler.sendEmptyMessageDelayed(SEND_STATIS, 60 * 1000);
                    break;

                case EXCHANGE_VIEW://切换大屏显示
                    exchangVideoView((int)msg.obj);
                    break;

                // Switching cameras with local video briefly disabled. It runs 3 seconds after
                // joining unless onCameraReady cancels it first, and at once on engine error 1003.
                case EXCHANGE_CAMERA://切换摄像头
                    rtcEngine.enableLocalVideo(false);
                    rtcEngine.switchCamera();
                    rtcEngine.enableLocalVideo(true);
                    logUtil.d_3(TAG,"切换摄像头");
                    break;

                // Runs 3 seconds after the join, so hasMic reflects whether local audio was heard
                // by then. It sets audioStatus to 1 and schedules the speaker (and the mic, if one
                // was detected) to open 2 seconds later through 20016.
                case MIC_STATUS://麦克风状态
                    logUtil.d_2(TAG,"麦克风 = "+hasMic);
                    Message micMsg = new Message();
                    Message speakerMsg = new Message();
                    micMsg.what = 20016;//音频设备控制
                    speakerMsg.what = 20016;
                    // Without a mic, only openSpeaker is posted. micMsg is still sent, but with a
                    // null obj, so 20016 only refreshes the status label for it.
                    if(hasMic)
                    {
                        tv_avcall_menu_mic_text.setText("关闭麦克风");
                        speakerMsg.obj = "openSpeaker";
                        micMsg.obj = "openMic";
                        audioStatus = 1;
                    }else
                    {
                        tv_avcall_menu_mic_text.setText("打开麦克风");
                        speakerMsg.obj = "openSpeaker";
                        audioStatus = 1;
                    }
                    myHandler.sendMessageDelayed(speakerMsg,2000);
                    myHandler.sendMessageDelayed(micMsg,2000);

                    // The bound user, if any, gets an IM push saying whether this device has a
                    // mic, as JSON built with the application Gson.
                    UserInfoResult bindUser = UserManage.getInstance().getBindUser();
                    if(bindUser != null)
                    {
                        TvMessageForIm tvMessageForIm = new TvMessageForIm();
                        tvMessageForIm.setAction("avCallStatus");
                        tvMessageForIm.setType(hasMic?"hasMic":"noMic");
                        PushData pushData = new PushData();
                        pushData.setTv(tvMessageForIm);
                        String data = MyApplication.getInstance().getmGson().toJson(pushData);
                        ImAidlManage.getInstance().sendMessage(bindUser.getId(), data);
                    }

                    break;

                // Turns audioStatus into a status line. State 1 with a mic hides the line; -1
                // leaves it visible with its previous text.
                case SHOW_AUDIOD_STATUS://显示设备状态
                    tv_avcall_status.setVisibility(View.VISIBLE);
                    switch (audioStatus)
                    {
                        case 0:
                            tv_avcall_status.setText("正在检测音频设备");
                            break;
                        case 1:
                            if(hasMic)
                            {
                                tv_avcall_status.setVisibility(View.INVISIBLE);
                            }
                            else
                            {
                                tv_avcall_status.setText("电视麦克风未检测到,电视扬声器已开启");
                            }

                            break;
                        case 2:
                            tv_avcall_status.setText("电视(麦克风&扬声器)已关闭");
                            break;
                        case 3:
                            if(hasMic)
                            {
                                tv_avcall_status.setText("电视麦克风已开启,电视扬声器已关闭");
                            }
                            else
                            {
                                tv_avcall_status.setText("电视麦克风未检测到,电视扬声器已关闭");
                            }
                            break;
                        case 4:
                            tv_avcall_status.setText("电视麦克风已关闭,电视扬声器已开启");
                            break;
                        default:
                            break;

                    }
                    break;

                // Saves the call record through CallManage on the UI thread. getSessionMembers and
                // updataLocalCallInfo both post the same shared callInfo object.
                case SAVE_MEETING_INFO:
                    CallInfo notifyInfo = (CallInfo) msg.obj;
                    if (notifyInfo != null)
                    {
                        CallManage.getInstance().addCallData(notifyInfo);
                    }
                    break;
                // Changes only the menu label. The engine state is changed by openCamera or the
                // engine callbacks.
                case SET_CAMERA://设置摄像头状态
                    boolean isOpen = (boolean) msg.obj;
                    if(isOpen)
                    {
                        tv_avcall_menu_camera_text.setText("关闭摄像头");
                    }else
                    {
                        tv_avcall_menu_camera_text.setText("打开摄像头");
                    }
                    break;

                // arg1 is the engine uid, and obj is the contact fetched by getUserInfo. Showing
                // the info also extends the local call record.
                case SHOW_USER_INFO://显示用户信息
                    showUserInfo(msg.arg1,(ContactsInfo) msg.obj);
                    updataLocalCallInfo(msg.arg1);
                    break;

                // The dialog is built once and reused. Its cancel handler reads isProgressFinish
                // when the cancel happens.
                case SHOW_PROGRESS://显示进度条
                    if (proDialog==null){
                        MyProgressDialog.Builder bulder = new MyProgressDialog.Builder();
                        proDialog = bulder.CreateDialog(mContext);
                        proDialog.tv_mydialog_text.setText("通话信息获取中。。。");
                        proDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                proDialog.dismiss();
                                if(isProgressFinish)
                                {
                                    finish();
                                }
                            }
                        });
                    }
                    if (!proDialog.isShowing())
                    {
                        proDialog.show();
                    }
                    break;

                // Skipped while finishing, so no dialog is dismissed on a window that is going
                // away.
                case HIDE_PROGRESS://隐藏进度动画
                    if (proDialog != null && !isFinishing())
                    {
                        proDialog.cleanAnim();
                        proDialog.dismiss();

                    }
                    break;

                // Hides progress first, then reuses one error dialog. An empty message still hides
                // progress but shows nothing.
                case SHOW_ERROR:
                    myHandler.sendEmptyMessage(HIDE_PROGRESS);
                    String message = (String) msg.obj;
                    if (!Tool.isEmpty(message))
                    {
                        if (dialogError==null){
                            DialogError.Builder builder = new DialogError.Builder();
                            dialogError=builder.create(mContext);
                        }else {
                            dialogError.dismiss();
                        }
                        dialogError.setTitle(message);
                        // The listener reads isErrorFinish at click time, so the latest showError
                        // decides whether the click ends the call.
                        dialogError.setOnBtnListener(new DialogError.OnBtnListener()
                        {
                            @Override
                            public void onClick()
                            {
                                dialogError.dismiss();
                                if(isErrorFinish)
                                {
                                    finish();
                                }
                            }
                        });
                        if(!dialogError.isShowing())
                        {
                            dialogError.show();
                        }

                    }
                    break;
                // Posted 6 seconds after onUserMuteVideo. List.remove(Object) drops a single
                // occurrence, so each mute event schedules its own removal.
                case REMOVE_LOSE_UID://失去比特率的uid

                    String uuid = (String) msg.obj;
                    if(!Tool.isEmpty(uuid))
                    {
                        loseStatsUids.remove(uuid);
                    }
                    break;

                // Timeout posted 60 seconds after joinChannel; onJoinChannelSuccess removes it. If
                // it fires, the error dialog finishes the activity.
                case JOIN_CHANGE_FAILD://加入频道失败

                    showError("加入频道失败！",true);
                    break;

                // Posted 10 seconds after start and re-armed by dispatchKeyEvent while the menu is
                // visible.
                case HIDE_MENU_BAR:
                    showMenuBar(false);
                    break;

                // Pay prompt for the call creator when the balance blocks getting a channel key.
                // Cancelling it posts 20010 without obj, which ends the call.
                case SHOW_PAY:
                    myHandler.sendEmptyMessage(HIDE_PROGRESS);
                    String payMessage = (String) msg.obj;
                    if (!Tool.isEmpty(payMessage))
                    {
                        if (dialogPay==null){
                            DialogPay.Builder builder = new DialogPay.Builder();
                            dialogPay=builder.CreateDialog(mContext);
                            dialogPay.setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    myHandler.sendEmptyMessage(20010);//挂断通话
                                }
                            });
                        }else {
                            dialogPay.dismiss();
                        }
                        dialogPay.getMsgView().setText(payMessage);
                        if(!dialogPay.isShowing())
                        {
                            dialogPay.show();
                        }

                    }
                    break;

                // obj is a decimal engine uid as a string. More than nine characters is rejected
                // before Integer.valueOf, because a ten-digit value can exceed int range.
                case 20001://切换指定用户到主屏
                    if(Tool.isEmpty((String)msg.obj))
                        return false;
                    String value = (String) msg.obj;
                    if(value.length()>9)
                    {
                        Toast.makeText(mContext,"id长度达到10为以上:"+value,Toast.LENGTH_LONG).show();
                        return false;
                    }
                    // A non-numeric string makes Integer.valueOf throw here, since only emptiness
                    // and length are checked above.
                    int targetUid = Integer.valueOf(value);

                    if(getUserState(targetUid)==null)
                    {
                        Toast.makeText(mContext,"指定用户不存在，切换失败!",Toast.LENGTH_LONG).show();
                        return false;
                    }
                    else
                    {
                        sendExchange(targetUid,0);
                    }
                    break;

                // The first time, the dialog is built and wired. Later opens only refresh its data
                // before showing it.
                case SHOW_TV_FILE:
                    if(dialogTvFile==null)
                    {
                        dialogTvFile = new DialogTvFile.Builder().create(mContext);
                        // Picking a file closes the dialog and goes through getFileSession. An
                        // empty list shows an error that does not end the call.
                        dialogTvFile.setOnBtnListener(new DialogTvFile.OnBtnListener()
                        {
                            @Override
                            public void onClick(UserFileResult.UserFileItem fileItem)
                            {
                                dialogTvFile.dismiss();
                                getFileSession(fileItem);
                            }

                            @Override
                            public void onNofile()
                            {
                                if(dialogTvFile.isShowing())
                                {
                                    dialogTvFile.dismiss();
                                }
                                showError("电视文件中\n暂无可支持的图片和OA文件",false);
                            }
                        });
                    }else{
                        dialogTvFile.rfereshData();
                    }
                    if(!dialogTvFile.isShowing())
                    {
                        dialogTvFile.show();

                    }

                    break;

                // obj names one action. Speaker actions mute or unmute all remote audio, mic
                // actions mute or unmute the local stream, and camera actions go to openCamera. It
                // does nothing if the engine is not created yet.
                case 20016://音频设备控制
                    if(rtcEngine!=null)
                    {
                        String action = (String) msg.obj;
                        if(!Tool.isEmpty(action))
                        {
                            if(action.equals("openSpeaker"))
                            {
                                // Each audio action moves audioStatus within states 1 to 4. For
                                // example, 1 (both on) plus closeSpeaker gives 3; 3 plus closeMic
                                // gives 2; 2 plus openSpeaker gives 4.
                                rtcEngine.muteAllRemoteAudioStreams(false);
                                if(audioStatus==2)
                                {
                                    audioStatus = 4;
                                }else if(audioStatus==3)
                                {
                                    audioStatus = 1;
                                }
                            }else if(action.equals("closeSpeaker"))
                            {
                                rtcEngine.muteAllRemoteAudioStreams(true);
                                if(audioStatus==4)
                                {
                                    audioStatus = 2;
                                }else if(audioStatus==1)
                                {
                                    audioStatus = 3;
                                }
                            }else if(action.equals("openMic"))
                            {
                                tv_avcall_menu_mic_text.setText("关闭麦克风");
                                rtcEngine.muteLocalAudioStream(false);
                                if(audioStatus==2)
                                {
                                    audioStatus = 3;
                                }else if(audioStatus==4)
                                {
                                    audioStatus = 1;
                                }
                            }else if(action.equals("closeMic"))
                            {
                                tv_avcall_menu_mic_text.setText("打开麦克风");
                                rtcEngine.muteLocalAudioStream(true);
                                if(audioStatus==3)
                                {
                                    audioStatus = 2;
                                }else if(audioStatus==1)
                                {
                                    audioStatus = 4;
                                }
                            }else if(action.equals("openCamera"))
                            {
                                openCamera(true);
                            }else if(action.equals("closeCamera"))
                            {
                                openCamera(false);
                            }
                        }
                        // The status line is refreshed after every 20016 message, including ones
                        // whose action is empty or unknown.
                        myHandler.sendEmptyMessage(SHOW_AUDIOD_STATUS);
                    }
                    break;

                // With a session id in obj, only a matching current session is ended. Without one,
                // the activity finishes unconditionally; the back-button confirm and the
                // pay-dialog cancel rely on this.
                case 20002:
                case 20010://挂断通话
                    if(!Tool.isEmpty((String)msg.obj))
                    {
                        String callId = (String) msg.obj;
                        if(avSessionInfo!=null&&callId.equals(avSessionInfo.getSessionResult().getId()))
                            finish();
                    }else
                    {
                        finish();
                    }

                    break;

                // obj is an AvMessage JSON and arg1 is the sender's login id. getAvcallMessageFile
                // finds the shared message and opens it on the main tile.
                case 20034://对方打开共享文件
                {
                    AvMessage avMessage = MyApplication.getInstance().getmGson().fromJson((String) msg.obj, AvMessage.class);
                    String sender = String.valueOf(msg.arg1);
                    if(avMessage!=null)
                    {
                        getAvcallMessageFile(sender,avMessage);
                    }
                }
                break;
                case 20035://共享文件翻页
                {
                    AvMessage avMessage = MyApplication.getInstance().getmGson().fromJson((String) msg.obj, AvMessage.class);
                    if(avMessage!=null)
                    {
                        // Rebuilds the sender's engine uid from login id and device digit, e.g.
                        // login 123 with device type 4 gives 1234.
                        int sender = msg.arg1*10+ avMessage.getDeviceType();
                        UserState userstate = getUserState(sender);
                        if(userstate!=null&&userstate.fileInfo!=null)
                        {
                            userstate.fileInfo.currentPos = avMessage.getFilePage();
                            // The new page is always stored. It is rendered only when the main
                            // tile is the file tile showing this sender's file.
                            if(isShowLarge&&hasJoinList.get(0).relateUid==sender&&userstate!=null&&userstate.fileInfo!=null)
                            {
                                getFileImage(sender,userstate.fileInfo);
                            }
                        }
                    }
                }
                break;
                // Same uid rebuild as the page-turn case; closeShare clears the sender's file and
                // the owner record.
                case 20036://关闭共享文件
                {
                    AvMessage avMessage = MyApplication.getInstance().getmGson().fromJson((String) msg.obj, AvMessage.class);
                    if(avMessage!=null)
                    {
                        int sender = msg.arg1*10+ avMessage.getDeviceType();
                        closeShare(sender);
                    }
                }
                break;
                // Role switches are accepted only for the current session id. arg1 is the
                // requester, who receives the reply.
                case 20024://切换为观众
                {
                    if(avSessionInfo!=null&&avSessionInfo.getSessionResult().getId().equals((String) msg.obj))
                    {
                        changeProRole(true, String.valueOf(msg.arg1));
                    }
                }
                break;
                case 20025://邀请切换为主播
                {
                    if(avSessionInfo!=null&&avSessionInfo.getSessionResult().getId().equals((String) msg.obj))
                    {
                        changeProRole(false, String.valueOf(msg.arg1));
                    }
                }
                break;
                // Uses the application context for the toast because the contact lookup completes
                // asynchronously.
                case 20028://对方拒绝
                {
                    if(avSessionInfo!=null&&avSessionInfo.getSessionResult().getId().equals((String) msg.obj))
                    {
                        String sender = String.valueOf(msg.arg1);
                        ContactsManage.getInstance().getUser(sender, new ContactsManage.OnGetListener()
                        {
                            @Override
                            public void onSuccess(ContactsInfo obj)
                            {
                                Toast.makeText(MyApplication.getAppContext(),obj.getName()+" 拒绝通话请求!",Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

                case 20029://对方忙碌
                    if(avSessionInfo!=null&&avSessionInfo.getSessionResult().getId().equals((String) msg.obj))
                    {
                        String sender = String.valueOf(msg.arg1);
                        ContactsManage.getInstance().getUser(sender, new ContactsManage.OnGetListener()
                        {
                            @Override
                            public void onSuccess(ContactsInfo obj)
                            {
                                Toast.makeText(MyApplication.getAppContext(),obj.getName()+" 忙碌中!",Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered with the application's activity list.
        MyApplication.getInstance().addActivity(this);
        // Must come before setContentView, or the window feature cannot be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the screen on, turns it on and shows over the keyguard, so an incoming call
        // appears on a sleeping or locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_avcall_group);


        TCAgent.onEvent(MyApplication.getAppContext(), "打开视频通话");
        // The flags are static, so values from an earlier call instance must be cleared.
        hasMic=false;
        hasCream=false;
        loseStatsUids = new ArrayList<>();
        hasJoinList = new ArrayList<>();
        noShowList = new ArrayList<>();
        callInfo = new CallInfo();

        // Lets other components post the 200xx codes to this handler. onDestroy removes the
        // registration.
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.AVCallActivity, myHandler);

        mApi = MyApplication.getInstance().getmApi();
        prefManage = MyApplication.getInstance().getPrefManage();
        agoraManage = AgoraManage.getInstance();
        // Engine callbacks from AgoraManage go to MessageHandler until onDestroy clears the
        // listener.
        agoraManage.setListenHandler(new MessageHandler());
        localUser = UserManage.getInstance().getLocalUser();

        // Every view field must be assigned before any handler case or callback touches it.
        initView();

        if (localUser != null)
        {
            // For example, login id "5678" gives myId 56784.
            myId = Integer.valueOf(localUser.getLoginResult().getId() + "4");
            showProgress("通话信息获取中。。。",true);
            Intent intent = getIntent();
            // A full session JSON skips getSessionInfo. Otherwise a session id is fetched. With
            // neither, the user is sent to Main2Activity.
            String avDetail = intent.getStringExtra("avSessionInfo");
            String sessionId = intent.getStringExtra("sessionId");
            role = intent.getStringExtra("role");

            if (!Tool.isEmpty(avDetail))
            {
                avSessionInfo = MyApplication.getInstance().getmGson().fromJson(avDetail, AvSessionInfo.class);
                getSessionMembers();
            } else
            {
                if(!Tool.isEmpty(sessionId))
                {
                    getSessionInfo(sessionId);
                }else
                {
                    startActivity(new Intent(this,Main2Activity.class));
                    finish();
                    return;
                }
            }
            // The side menu starts visible and hides itself after 10 seconds.
            myHandler.sendEmptyMessageDelayed(HIDE_MENU_BAR,10000);
            // Records the active session id in preferences under busyUIStatus. On the JSON path
            // sessionId is empty and avSessionInfo is already parsed; on the fetch path sessionId
            // is used, so the null avSessionInfo is not touched.
            saveSessionId(Tool.isEmpty(sessionId)?avSessionInfo.getSessionResult().getId():sessionId);
        } else
        {
            showError("TV未登录，请检查网络！",true);
        }


    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // getIntent below must return the new intent.
        setIntent(intent);
        logUtil.d_3(TAG,"onNewIntent");
        // An error from the previous attempt is replaced by progress, because a new call request
        // is about to be handled.
        if(dialogError!=null&&dialogError.isShowing())
        {
            dialogError.dismiss();
            showProgress("通话信息获取中。。。",true);
        }
        if(localUser==null)
            return;
        myId = Integer.valueOf(localUser.getLoginResult().getId() + "4");
        // Device detection starts over for the incoming call.
        hasMic=false;
        hasCream=false;
        audioStatus=-1;

        String avDetail = getIntent().getStringExtra("avSessionInfo");
        String sessionId = getIntent().getStringExtra("sessionId");
        role = getIntent().getStringExtra("role");
        AvSessionInfo session = null;
        if(!Tool.isEmpty(avDetail))
        {
            session = MyApplication.getInstance().getmGson().fromJson(avDetail, AvSessionInfo.class);
        }

        // avSessionInfo is still null while the first getSessionInfo request is in flight.
        // Starting another session then would mix two setups in the engine, so the intent is
        // ignored.
        if(avSessionInfo== null)//没有赋初值，情况前一个intent未执行完成，有操作回导致声网错误
        {
            logUtil.d_3(TAG,"上次会议初始化未完成,连续操作回导致声网错误!");
            return;
        }

        // A different session arrives either as a JSON whose id differs from the current one or as
        // a sessionId that differs.
        if (session != null&&!avSessionInfo.getSessionResult().getId().equals(session.getSessionResult().getId())||
                (!Tool.isEmpty(sessionId)&&!avSessionInfo.getSessionResult().getId().equals(sessionId)))//第二次进入新通话
        {
            // If leaving the current channel throws, the switch stops and the old call state stays
            // as it is.
            if(rtcEngine!=null)
            {
                try
                {
                    rtcEngine.leaveChannel();
                }catch (Exception e)
                {
                    e.printStackTrace();
                    logUtil.d_1(TAG,"切换频道异常");
                    return;
                }
            }
            // Resetting viewItemCount to 0 forces the next changeAllVideoLayout to inflate a fresh
            // grid.
            if(lay_video_all!=null)
            {
                lay_video_all.removeAllViews();
                viewItemCount=0;
            }
            // The pending camera switch and the 60-second stats timer belong to the old call;
            // onJoinChannelSuccess restarts them for the new one.
            avcallStatis = null;
            hasJoinList.clear();
            myHandler.removeMessages(EXCHANGE_CAMERA);
            myHandler.removeMessages(SEND_STATIS);

            // Mirrors onCreate: a parsed session goes straight to the member fetch, and a bare id
            // is fetched first.
            if (session != null)
            {
                avSessionInfo = session;
                getSessionMembers();
            } else
            {
                if(!Tool.isEmpty(sessionId))
                {
                    getSessionInfo(sessionId);
                }
            }

            saveSessionId(Tool.isEmpty(sessionId)?avSessionInfo.getSessionResult().getId():sessionId);

        }else
        {
            startActivity(new Intent(this,Main2Activity.class));
            finish();
        }

    }


    @Override
    protected void onResume()
    {
        super.onResume();
        TCAgent.onPageStart(this, "视频会议");
        for (int index = 0;index<hasJoinList.size();index++)
        {
            ContactsInfo userinfo = hasJoinList.get(index).userinfo;
            if(userinfo!=null)
            {
                myHandler.obtainMessage(REFRESH_VIEW,Integer.valueOf(userinfo.getUserId())).sendToTarget();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        TCAgent.onPageEnd(this, "视频会议");
    }

    /**
     * In large mode Back returns to the grid instead of leaving. Otherwise a confirm dialog asks
     * first, and accepting posts 20010 with no obj, which finishes.
     */
    @Override
    public void onBackPressed()
    {
        if (isShowLarge)
        {
            isShowLarge = false;
            changeAllVideoLayout();
            hasJoinList.get(0).view.requestFocus();
            if(llay_avcall_filebtn.getVisibility()!=View.GONE)
            {
                llay_avcall_filebtn.setVisibility(View.GONE);
            }

        } else
        {
            DialogChoice.Builder builder = new DialogChoice.Builder(mContext);
            builder.setTitle("提示！");
            // The creator is asked to end the call, and other members to leave it. onDestroy
            // closes the session only for the creator.
            if(avSessionInfo!=null&&localUser!=null&&localUser.getLoginResult().getId().equals(avSessionInfo.getCreatorId()))
            {

                builder.setMessage("确认结束通话！");
            }else
            {
                builder.setMessage("确认退出通话！");
            }
            builder.setPositiveButton("确定",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which)
                        {
                            myHandler.sendEmptyMessage(20010);//挂断通话
                        }
                    });

            builder.create().show();
        }
    }

    /**
     * Tears the call down: leaves the channel, detaches the engine listener, drops pending
     * messages, clears the busy marker and updates this member's record. For the creator, it also
     * closes the session for everyone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        myHandler.sendEmptyMessage(HIDE_PROGRESS);
        if (lay_video_all!=null){
            lay_video_all.removeAllViews();
        }
        hasJoinList.clear();
        // Leave, stop preview and disable video. A failure is logged and does not block the rest
        // of the cleanup.
        if (rtcEngine!=null){
            try
            {
                rtcEngine.leaveChannel();
                rtcEngine.stopPreview();
                rtcEngine.enableLocalVideo(false);
                rtcEngine.disableVideo();
            }catch (Exception e)
            {
                logUtil.d_e(TAG, e);
                logUtil.d_1(TAG,"退出频道异常");
            }
        }
        // After this, engine callbacks no longer reach this activity's MessageHandler.
        if (agoraManage!=null){
            agoraManage.setListenHandler(null);
        }
        // Drops every pending code, including the stats timer and debounced relayouts, so nothing
        // runs against the destroyed views.
        myHandler.removeCallbacksAndMessages(null);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        HandlerManage.getInstance().removeHandler(HandlerManage.updateType.AVCallActivity);
        // Clears the busy marker written by saveSessionId.
        saveSessionId(null);
        // Writes enter=false to this member's extend on the server.
        updataAnswerInfo(false);
        // Only the creator closes the session: the session extend is flagged closed and saved, and
        // getSessionInfo refuses closed sessions. A closeConference push then goes to all members.
        if(avSessionInfo!=null&&localUser!=null&&localUser.getLoginResult().getId().equals(avSessionInfo.getCreatorId()))
        {
            avSessionInfo.getSessionExtend().setClose(true);
            avSessionInfo.getSessionResult().setExtend(MyApplication.getInstance().getmGson().toJson(avSessionInfo.getSessionExtend()));
            mApi.getDataTemplate().modifySession(localUser.getLoginResult().getToken(),avSessionInfo.getSessionResult().getId(),avSessionInfo.getSessionResult(),null);

            AvMessage avMessage = new AvMessage();
            avMessage.setAction("closeConference");
            avMessage.setSessionId(avSessionInfo.getSessionResult().getId());
            avMessage.setSender(localUser.getLoginResult().getId());
            avMessage.setVersion("2");
            avMessage.setPlatform("TV");
            avMessage.setAppName("谈吧");

            PushData pushData = new PushData();
            pushData.setAv(avMessage);

            String dataJson = MyApplication.getInstance().getmGson().toJson(pushData);
            logUtil.d_2(TAG,"退出通话推送消息 = "+dataJson);
            ImAidlManage.getInstance().sendMessageBySession(avSessionInfo.getSessionResult().getId(),dataJson);
            //发送通知列表
            final SessionMessage sessionMessage = new SessionMessage();
            // A system message is posted to the session saying who closed the call. On success,
            // sync hints of type 0 and 1 are pushed to the session members.
            sessionMessage.setSender(UserManage.getInstance().getLocalUser().getLoginResult().getId());
            sessionMessage.setType("system");
            SessionMessage.Content content = new SessionMessage.Content();
            content.setText(UserManage.getInstance().getLocalUser().getLoginResult().getName()+"关闭了通话");
            content.setTimestamp(String.valueOf(System.currentTimeMillis()));
            sessionMessage.setContent(content);
            mApi.getDataTemplate().putSessionMessage(UserManage.getInstance().getLocalUser().getLoginResult().getToken(),avSessionInfo.getSessionResult().getId(), sessionMessage, new MyCallback<SessionMessageResult.ImMessage>()
            {
                @Override
                public void onSuccess(SessionMessageResult.ImMessage result)
                {
                    List<SyncMessage> list = new ArrayList<>();
                    SyncMessage syncMessage0 = new SyncMessage();
                    syncMessage0.setType("0");
                    SyncMessage syncMessage1 = new SyncMessage();
                    syncMessage1.setType("1");
                    // The second sync entry names the session as "group_" plus the id returned by
                    // the server.
                    syncMessage1.setSessionId("group_"+result.getSessionId());
                    list.add(syncMessage0);
                    list.add(syncMessage1);
                    PushData pushData = new PushData();
                    pushData.setSyncs(list);
                    String data = MyApplication.getInstance().getmGson().toJson(pushData);
                    logUtil.d_2(TAG,"邀请所有成员同步session = "+data);
                    ImAidlManage.getInstance().sendMessageBySession(avSessionInfo.getSessionResult().getId(),data);
                }

                @Override
                public void onError(MyErrorMessage errorMessage)
                {

                }

                @Override
                public void onFinish()
                {

                }
            });
        }
        // Stops the text-to-speech started in initAgora if it is still speaking.
        if(MyApplication.getInstance().getmTts()!=null)
        {
            MyApplication.getInstance().getmTts().stopSpeaking();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Any key press while the menu is visible restarts its 10-second auto-hide. The event then
        // continues to normal dispatch.
        if(event.getAction()==KeyEvent.ACTION_DOWN&&rlay_avcall_menu.getVisibility()==View.VISIBLE)
        {
            myHandler.removeMessages(HIDE_MENU_BAR);
            myHandler.sendEmptyMessageDelayed(HIDE_MENU_BAR,10000);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // Adds a synthetic member with the next textUid and runs the normal join path without
            // the engine.
            case KeyEvent.KEYCODE_SLASH:
                textUid += 10;
                hasJoinList.add(new UserState(textUid, false));
                myHandler.obtainMessage(JOIN_SUCCESS, textUid).sendToTarget();
                break;

            // Removes the newest synthetic member and steps textUid back by 10.
            case KeyEvent.KEYCODE_MINUS:
                myHandler.obtainMessage(REMOVE_VIEW, textUid).sendToTarget();
                textUid -= 10;
                break;

            case KeyEvent.KEYCODE_MENU:
                if (rlay_avcall_menu.getVisibility() == View.VISIBLE)
                {
                    showMenuBar(false);
                } else
                {
                    showMenuBar(true);
                }
                break;

            default:
                break;
        }
        // Every key still goes to the default handling, so Back and the D-pad work as usual.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The label is the state: when it offers to close, the mic is on now. The audioStatus
            // transitions match the openMic and closeMic actions of 20016.
            case R.id.llay_avcall_menu_mic:
                if (tv_avcall_menu_mic_text.getText().toString().contains("关闭"))
                {
                    tv_avcall_menu_mic_text.setText("打开麦克风");
                    rtcEngine.muteLocalAudioStream(true);
                    if(audioStatus==3)
                    {
                        audioStatus = 2;
                    }else if(audioStatus==1)
                    {
                        audioStatus = 4;
                    }
                } else
                {
                    tv_avcall_menu_mic_text.setText("关闭麦克风");
                    rtcEngine.muteLocalAudioStream(false);
                    if(audioStatus==2)
                    {
                        audioStatus = 3;
                    }else if(audioStatus==4)
                    {
                        audioStatus = 1;
                    }

                }
                myHandler.sendEmptyMessage(SHOW_AUDIOD_STATUS);
                break;

            case R.id.llay_avcall_menu_add:

                List<String> userList = new ArrayList<>();
                // Collects login ids of everyone shown: the contact id once loaded, otherwise
                // uid/10. The add dialog uses this list for the current members.
                for (int index = 0;index<hasJoinList.size();index++)
                {
                    UserState joinState = hasJoinList.get(index);
                    userList.add(joinState.userinfo!=null?joinState.userinfo.getUserId():String.valueOf(joinState.uid/10));
                }
                if(avSessionInfo!=null)
                {
                    final DialogAddMembersNew dialogAddMembersNew = new DialogAddMembersNew(this, userList, avSessionInfo.getSessionResult().getId(), new DialogAddMembersNew.OnDialogDismissListener()
                    {
                        @Override
                        public void onDialogDismiss()
                        {
                            myHandler.sendEmptyMessageDelayed(HIDE_MENU_BAR,10000);
                        }
                    });
                    dialogAddMembersNew.show();
                    // Auto-hide is suspended while the add dialog is open and re-armed by its
                    // dismiss listener.
                    myHandler.removeMessages(HIDE_MENU_BAR);
                }

                break;

            // Like the mic item, the label shows the camera state, and openCamera does the
            // switching.
            case R.id.llay_avcall_menu_camera:
                if (tv_avcall_menu_camera_text.getText().toString().contains("关闭"))
                {
                    openCamera(false);
                } else
                {
                    openCamera(true);
                }

                break;

            case R.id.llay_avcall_menu_file:
                if(avSessionInfo!=null)
                {
                    myHandler.sendEmptyMessage(SHOW_TV_FILE);
                }
                break;

            case R.id.ibtn_avcall_file_left:
                // Works only in large mode while the file tile is the main tile. The file tile's
                // relateUid names the member whose file is on screen.
                if(hasJoinList.get(0).uid==0&&isShowLarge)
                {
                    UserState userState = getUserState(getUserState(0).relateUid);
                    if(userState!=null&&userState.fileInfo!=null&&userState.fileInfo.pdfInfo!=null)
                    {
                        int currpos = userState.fileInfo.currentPos;
                        // Page 0 is the first page, so there is no earlier page to show.
                        if(currpos<=0)
                            return;
                        userState.fileInfo.currentPos = currpos-1;
                        getFileImage(userState.uid,userState.fileInfo);
                        // When the member whose file is shown is the recorded owner, the new page
                        // is saved in the local member's extend and pushed as avcall_pageFile with
                        // mid so other devices follow.
                        if(avSessionInfo.getSessionExtend().getFileOwnUid()==userState.uid)
                        {
                            SessionMembersResult.MemberExtend memberExtend = MyApplication.getInstance().getmGson().fromJson(myMemberInfo.getExtend(), SessionMembersResult.MemberExtend.class);
                            if(memberExtend==null)
                            {
                                memberExtend = new SessionMembersResult.MemberExtend();
                            }
                            memberExtend.setFilePage(userState.fileInfo.currentPos);
                            myMemberInfo.setExtend(MyApplication.getInstance().getmGson().toJson(memberExtend));
                            mApi.getDataTemplate().modifySessionMember(UserManage.getInstance().getLocalUser().getLoginResult().getToken(),avSessionInfo.getSessionResult().getId(),myMemberInfo.getId(),myMemberInfo,null);

                            AvMessage avMessage = new AvMessage();
                            avMessage.setAction("avcall_pageFile");
                            avMessage.setFilePage(userState.fileInfo.currentPos);
                            avMessage.setDeviceType(4);
                            avMessage.setSessionId(avSessionInfo.getSessionResult().getId());
                            avMessage.setSender(localUser.getLoginResult().getId());
                            avMessage.setmId(mid);
                            PushData pushData = new PushData();
                            pushData.setAv(avMessage);
                            String data = MyApplication.getInstance().getmGson().toJson(pushData);
                            ImAidlManage.getInstance().sendMessageBySession(avSessionInfo.getSessionResult().getId(),data);
                        }
                    }
                }
                break;
            case R.id.ibtn_avcall_file_right:
                if(hasJoinList.get(0).uid==0&&isShowLarge)
                {
                    UserState userState = getUserState(getUserState(0).relateUid);
                    if(userState!=null&&userState.fileInfo!=null&&userState.fileInfo.pdfInfo!=null)
                    {
                        int currpos = userState.fileInfo.currentPos;
                        // Pages run from 0 to pageCount-1; with 10 pages the last move is from 8
                        // to 9.
                        if(currpos<userState.fileInfo.pdfInfo.getPageCount()-1)
                        {
                            userState.fileInfo.currentPos = currpos+1;
                            getFileImage(userState.uid,userState.fileInfo);
                            if(avSessionInfo.getSessionExtend().getFileOwnUid()==userState.uid)
                            {
                                SessionMembersResult.MemberExtend memberExtend = MyApplication.getInstance().getmGson().fromJson(myMemberInfo.getExtend(), SessionMembersResult.MemberExtend.class);
                                if(memberExtend==null)
                                {
                                    memberExtend = new SessionMembersResult.MemberExtend();
                                }
                                memberExtend.setFilePage(userState.fileInfo.currentPos);
                                myMemberInfo.setExtend(MyApplication.getInstance().getmGson().toJson(memberExtend));
                                mApi.getDataTemplate().modifySessionMember(UserManage.getInstance().getLocalUser().getLoginResult().getToken(),avSessionInfo.getSessionResult().getId(),myMemberInfo.getId(),myMemberInfo,null);

                                AvMessage avMessage = new AvMessage();
                                avMessage.setAction("avcall_pageFile");
                                avMessage.setSessionId(avSessionInfo.getSessionResult().getId());
                                avMessage.setSender(localUser.getLoginResult().getId());
                                avMessage.setFilePage(userState.fileInfo.currentPos);
                                avMessage.setDeviceType(4);
                                avMessage.setmId(mid);
                                PushData pushData = new PushData();
                                pushData.setAv(avMessage);
                                String data = MyApplication.getInstance().getmGson().toJson(pushData);
                                ImAidlManage.getInstance().sendMessageBySession(avSessionInfo.getSessionResult().getId(),data);
                            }
                        }
                    }
                }
                break;
            case R.id.ibtn_avcall_file_share:
                // If this device already owns the share, the button stops sharing. Otherwise it
                // marks itself selected and shares the local member's file.
                if(avSessionInfo.getSessionExtend().getFileOwnUid()==myId)
                {
                    findViewById(R.id.ibtn_avcall_file_share).setSelected(false);
                    UserState userState = getUserState(myId);
                    if(userState.fileInfo!=null)
                    {
                        closeShare(myId);
                    }
                }else
                {
                    findViewById(R.id.ibtn_avcall_file_share).setSelected(true);
                    shareFile();
                }


                break;
            // Same as the menu's file item: opens the file picker dialog once a session is loaded.
            case R.id.ibtn_avcall_file_open:
                if(avSessionInfo!=null)
                {
                    myHandler.sendEmptyMessage(SHOW_TV_FILE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化
     */
    private void initView()
    {
        // Looks up the views and wires the click listener. It must run before any code that reads
        // these fields.
        rlay_avcall_main = (RelativeLayout) findViewById(R.id.rlay_avcall_main);
        rlay_avcall_float = (RelativeLayout) findViewById(R.id.rlay_avcall_float);
        rlay_avcall_menu = (LinearLayout) findViewById(R.id.rlay_avcall_menu);
        tv_title = (TextView) findViewById(R.id.tv_avcall_title);
        tv_time = (TextView) findViewById(R.id.tv_avcall_time);
        tv_avcall_status = (TextView) findViewById(R.id.tv_avcall_status);
        llay_avcall_uplink = (LinearLayout) findViewById(R.id.llay_avcall_uplink);
        llay_avcall_downlink = (LinearLayout) findViewById(R.id.llay_avcall_downlink);
        iv_avcall_uplink = (ImageView) findViewById(R.id.iv_avcall_uplink);
        iv_avcall_downlink = (ImageView) findViewById(R.id.iv_avcall_downlink);
        llay_avcall_filebtn = (LinearLayout) findViewById(R.id.llay_avcall_filebtn);
        tv_avcall_menu_file_text = (TextView) findViewById(R.id.tv_avcall_menu_file_text);
        tv_avcall_menu_add_text = (TextView) findViewById(R.id.tv_avcall_menu_add_text);
        tv_avcall_menu_mic_text = (TextView) findViewById(R.id.tv_avcall_menu_mic_text);
        tv_avcall_menu_camera_text = (TextView) findViewById(R.id.tv_avcall_menu_camera_text);


        findViewById(R.id.llay_avcall_menu_mic).setOnClickListener(this);
        findViewById(R.id.llay_avcall_menu_add).setOnClickListener(this);
        findViewById(R.id.llay_avcall_menu_file).setOnClickListener(this);
        findViewById(R.id.llay_avcall_menu_camera).setOnClickListener(this);
        findViewById(R.id.ibtn_avcall_file_share).setOnClickListener(this);
        findViewById(R.id.ibtn_avcall_file_left).setOnClickListener(this);
        findViewById(R.id.ibtn_avcall_file_right).setOnClickListener(this);
        findViewById(R.id.ibtn_avcall_file_open).setOnClickListener(this);


    }

    /**
     * 获取通话信息
     *
     * @param sessionId
     */
    private void getSessionInfo(String sessionId)
    {
        // Loads the session by id and builds avSessionInfo from it. On success it continues with
        // getSessionMembers; on failure it shows an error that ends the call.
        showProgress("获取通话信息。。。",true);
        MyApplication.getInstance().getmApi().getDataTemplate().getSession(UserManage.getInstance().getLocalUser().getLoginResult().getToken(), sessionId, new MyCallback<SessionResult>()
        {
            @Override
            public void onSuccess(SessionResult result)
            {
                // A fresh AvSessionInfo replaces any previous one, so a session switched to in
                // onNewIntent carries no old creator id or members.
                avSessionInfo = new AvSessionInfo();
                avSessionInfo.setSessionResult(result);
                try
                {
                    // The extend JSON is parsed with the application Gson. A parse exception is
                    // logged and leaves the extend unset.
                    String extend = result.getExtend();
                    logUtil.d_3(TAG, "extend : " + extend);
                    SessionExtend sessionExtend = MyApplication.getInstance().getmGson().fromJson(extend, SessionExtend.class);
                    if (sessionExtend != null)
                    {
                        avSessionInfo.setSessionExtend(sessionExtend);
                        // A session already marked closed, e.g. by its creator's onDestroy, cannot
                        // be rejoined; the activity finishes.
                        if(sessionExtend.isClose())
                        {
                            Toast.makeText(MyApplication.getAppContext(),"通话已经关闭，请创建新通话!",Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                    }else
                    {
                        // A null extend becomes an empty SessionExtend, so later
                        // getSessionExtend() calls return an object.
                        avSessionInfo.setSessionExtend(new SessionExtend());
                    }
                } catch (Exception e)
                {
                    logUtil.d_3(TAG, "创建通话获取Extend失败");
                    e.printStackTrace();
                }
                getSessionMembers();
            }

            @Override
            public void onError(MyErrorMessage error)
            {
                showError("获取通话信息失败！",true);
            }

            @Override
            public void onFinish()
            {

            }
        });
    }

    /**
     * 获取会话成员信息
     */
    private void getSessionMembers()
    {
        // Loads the members, works out the creator, marks the local member as entered, requests
        // the channel key and saves a call record with the other members' ids and names.
        showProgress("获取通话成员信息。。。",true);
        mApi.getDataTemplate().getSessionMembers(localUser.getLoginResult().getToken(), avSessionInfo.getSessionResult().getId(), new MyCallback<SessionMembersResult>()
        {
            @Override
            public void onSuccess(SessionMembersResult result)
            {
                avSessionInfo.setSessionMembersResult(result);
                // When the session did not come with a creator, the first member whose role
                // contains "master" becomes the creator.
                if(Tool.isEmpty(avSessionInfo.getCreatorId()))
                {
                    for (int index = 0;index<result.getEntries().size();index++)
                    {
                        if(result.getEntries().get(index).getRole().contains("master"))
                        {
                            avSessionInfo.setCreatorId(result.getEntries().get(index).getUserId());
                            break;
                        }
                    }
                }
                // The key request starts before the loops below; its callback arrives later, after
                // the creator id is already set.
                getAgoraKey();
                // Finds the local member's entry by login id and marks it entered on the server
                // through updataAnswerInfo(true).
                for (int index = 0;index<result.getEntries().size();index++)
                {
                    if (result.getEntries().get(index).getUserId().equals(UserManage.getInstance().getLocalUser().getLoginResult().getId()))
                    {
                        myMemberInfo = result.getEntries().get(index);
                        updataAnswerInfo(true);
                        break;
                    }
                }
                // Builds a ";"-joined id list and a "、"-joined name list of the other members. An
                // id already in the list is skipped; the check is a substring match.
                String members = "";
                String names = "";
                for (int index = 0; index < result.getEntries().size(); index++)
                {
                    if (!result.getEntries().get(index).getUserId().equals(localUser.getLoginResult().getId()))
                    {
                        if (Tool.isEmpty(members))
                        {
                            members = result.getEntries().get(index).getUserId();
                            names = result.getEntries().get(index).getName();
                        } else
                        {
                            if (!members.contains(result.getEntries().get(index).getUserId()))
                            {
                                members = members + ";" + result.getEntries().get(index).getUserId();
                                // Names stop growing once they reach 20 characters; after that,
                                // "..." is appended for each further member.
                                if (names.length() < 20)
                                {
                                    names = names + "、" + result.getEntries().get(index).getName();
                                } else
                                {
                                    names = names + "...";
                                }
                            }
                        }

                    }

                }
                // With no other members, the record is named after the local user.
                String sessionName = Tool.isEmpty(names) ? localUser.getLoginResult().getName() : names;
                callInfo.setMeetingId(avSessionInfo.getSessionResult().getId());
                callInfo.setMembers(members);
                callInfo.setUpdataTime(avSessionInfo.getSessionResult().getUpdatedAt());
                callInfo.setName(sessionName);
                callInfo.setMettingTime(System.currentTimeMillis());
                callInfo.setAvatarUrl(avSessionInfo.getSessionResult().getAvatarUrl());
                // The creator's record starts as callOutRefuse. updataLocalCallInfo changes it to
                // callOutAccept once someone else appears.
                if(avSessionInfo.getCreatorId().equals(localUser.getLoginResult().getId()))
                {
                    callInfo.setAnswerState("callOutRefuse");
                }
                myHandler.obtainMessage(SAVE_MEETING_INFO, callInfo).sendToTarget();
            }

            @Override
            public void onError(MyErrorMessage error)
            {
                showError("获取通话成员失败！",true);
            }

            @Override
            public void onFinish()
            {

            }
        });
    }

    /**
     * 获取agorakey
     */
    private void getAgoraKey()
    {
        // Requests a channel key for this session. Success goes to initAgora; failures show the
        // pay prompt or an error, depending on the message text and on whether this device is the
        // creator.
        showProgress("获取通话频道。。。",true);
        GetAgorakey getAgorakey = new GetAgorakey();
        // The server uid is the login id without the device digit, and the device type is sent
        // separately as "4".
        getAgorakey.setUid(myId/10+"");
        getAgorakey.setCreator(avSessionInfo.getCreatorId());
        getAgorakey.setDeviceType("4");
        getAgorakey.setVersion("v2");
        getAgorakey.setChannelId(avSessionInfo.getSessionResult().getId());
        // The request is signed with a 32-character MD5 of its parameters in alphabetical key
        // order, followed by a constant string. sendStatis signs the same way.
        getAgorakey.setCode(Tool.get32MD5("channelId=" + avSessionInfo.getSessionResult().getId() + "&creator=" + avSessionInfo.getCreatorId() + "&deviceType=4&uid=" + myId/10 + "&version=v2" + "SIGN_SALT_PLACEHOLDER"));
        mApi.getAvcallStatisTemplate().getAgoraKey(getAgorakey, new MyCallback<GetAgorakeyResult>()
        {
            @Override
            public void onSuccess(GetAgorakeyResult result)
            {
                // Status "200" means the message field holds the key. Any other status shows the
                // server's error and ends the call.
                if(result.getStatus().equals("200"))
                {
                    initAgora(result.getMessage());
                }else
                {
                    showError(result.getError(),true);
                }
            }

            @Override
            public void onError(MyErrorMessage error)
            {
                // Balance failures are recognised by words in the error text, "used up" or
                // "insufficient". Only the creator can pay, so only the creator gets the pay
                // prompt; other members see an error that ends the call.
                if(error.getMessage().contains("已用完"))
                {
                    if(avSessionInfo.getCreatorId().equals(localUser.getLoginResult().getId()))
                    {
                        myHandler.obtainMessage(SHOW_PAY,"话费余额用完,微信扫一扫充值").sendToTarget();
                    }else{
                        showError("通话发起人的话费已用完！",true);
                    }
                }else if(error.getMessage().contains("不足"))
                {
                    if(avSessionInfo.getCreatorId().equals(localUser.getLoginResult().getId()))
                    {
                        myHandler.obtainMessage(SHOW_PAY,"话费余额不足,微信扫一扫充值").sendToTarget();
                    }else{
                        showError("通话发起人的话费不足！",true);
                    }

                }else{
                    showError("获取通话频道失败！",true);
                }

            }

            @Override
            public void onFinish()
            {

            }
        });
    }

    private void initAgora(String agorakey)
    {
        // Creates the engine with the key, picks a channel profile and role, starts local preview,
        // adds the local tile and joins the channel named by the session id.
        showProgress("加入频道。。。",true);
        // A null engine stops here with an error that ends the call.
        rtcEngine = agoraManage.getRtcEngine(agorakey);
        if (rtcEngine == null)
        {
            showError("通话组件初始化失败,请重试",true);
            return;
        }
        // Spoken announcement through the application's text-to-speech, if it is available.
        if(MyApplication.getInstance().getmTts()!=null)
        {
            MyApplication.getInstance().getmTts().startSpeaking("正在加入频道", null);
        }

        rtcEngine.enableVideo();
        // Sessions whose extend is pro use live-broadcasting mode. The audience role applies when
        // the intent asked for it or when hasJoinList already holds 7 or more entries; otherwise
        // this device broadcasts.
        if(avSessionInfo.getSessionExtend()!=null&&avSessionInfo.getSessionExtend().isPro())
        {
            rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            if(hasJoinList.size()<7)
            {
                if(!Tool.isEmpty(role)&&role.equals("audience"))
                {
                    rtcEngine.setClientRole(Constants.CLIENT_ROLE_AUDIENCE, null);
                    logUtil.d_1(TAG, "进入普通版视频通话--观众");
                }else
                {
                    rtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER, null);
                    logUtil.d_1(TAG, "进入普通版视频通话--主播");
                }
            }else
            {
                rtcEngine.setClientRole(Constants.CLIENT_ROLE_AUDIENCE, null);
                logUtil.d_1(TAG, "进入普通版视频通话--观众");
            }

            rtcEngine.setVideoProfile(100,false);
        }else{
            logUtil.d_1(TAG, "进入普通版视频通话");
            rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
        }

        // Preview starts before joining so the local tile renders as soon as it is placed.
        rtcEngine.startPreview();

        // The local member's state starts with video true and a canvas bound to myId.
        UserState state = new UserState(myId, true);
        SurfaceView surfaceView = RtcEngine.CreateRendererView(MyApplication.getAppContext());
        rtcEngine.setupLocalVideo(new VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, myId));
        state.view = getRemoteView(surfaceView);
        hasJoinList.add(state);
        logUtil.d_3(TAG, "增加本地用户:" + state.uid);

        // Reports speaker volumes every 1000 ms with smoothing 3. These reports feed
        // onAudioVolumeIndication, which drives the volume icons and mic detection.
        rtcEngine.enableAudioVolumeIndication(1000, 3);
        // joinChannel only starts the join. Its return value tells whether the request was
        // accepted, and onJoinChannelSuccess confirms it later.
        int result = rtcEngine.joinChannel("AGORA_APP_ID_PLACEHOLDER", avSessionInfo.getSessionResult().getId(), "", myId);
        if (result != 0)
        {
            showError("加入频道失败！ error:"+result,true);
        } else
        {
            // The local tile's contact details are loaded right away. A 60-second timer reports
            // failure unless onJoinChannelSuccess removes it first.
            myHandler.obtainMessage(LOCAL_JOIN_SUCCESS, myId).sendToTarget();
            myHandler.sendEmptyMessageDelayed(JOIN_CHANGE_FAILD,60000);
        }
    }


    /**
     * 切换专业版角色
     *
     * @param isToAudience
     */
    private void changeProRole(boolean isToAudience, final String uid)
    {
        // Handles role requests in pro sessions. Going to audience happens at once; going to
        // broadcaster needs the user to accept an invitation dialog. Either way the result is sent
        // to the requester.
        logUtil.d_1(TAG, "切换专业版角色--观众:" + isToAudience);
        // Outside pro sessions, or before the engine exists, requests are ignored.
        if(avSessionInfo.getSessionExtend()!=null&&avSessionInfo.getSessionExtend().isPro())
        {
            if(rtcEngine==null)
                return;
            // The audience role hides the mic and camera items, replies success and removes the
            // local tile through REMOVE_VIEW.
            if(isToAudience&&!"audience".equals(role))
            {
                role = "audience";
                rtcEngine.setClientRole(Constants.CLIENT_ROLE_AUDIENCE, null);
                findViewById(R.id.llay_avcall_menu_mic).setVisibility(View.GONE);
                findViewById(R.id.llay_avcall_menu_camera).setVisibility(View.GONE);
                returnChangeRole(uid,"setToAudienceSuccess");
                myHandler.obtainMessage(REMOVE_VIEW,myId).sendToTarget();

            }else if(!"broadcaster".equals(role))
            {
                // The inviter's name is fetched first so the dialog can show who is asking.
                ContactsManage.getInstance().getUser(uid, new ContactsManage.OnGetListener()
                {
                    @Override
                    public void onSuccess(ContactsInfo obj)
                    {
                        // One invitation dialog is reused, but its title and listener are replaced
                        // on each request.
                        if (dialogChoiceDelay == null)
                        {
                            DialogChoiceDelay.Builder builder = new DialogChoiceDelay.Builder();
                            dialogChoiceDelay = builder.create(mContext);
                        }

                        dialogChoiceDelay.setTitle( obj.getName()+" 邀请你开启视频");
                        dialogChoiceDelay.setOnChoiceDelayListener(new DialogChoiceDelay.OnChoiceDelayListener()
                        {
                            @Override
                            public void onCanel()
                            {
                                // Declining sends setToBroadcasterRefused to the inviter.
                                returnChangeRole(uid,"setToBroadcasterRefused");
                            }

                            @Override
                            public void onSuccess()
                            {
                                role = "broadcaster";
                                // Accepting re-adds the local state if it was removed on becoming
                                // audience, then JOIN_SUCCESS gives it a view and a local canvas.
                                if(getUserState(myId) == null)
                                {
                                    UserState userState = new UserState(myId,true);
                                    hasJoinList.add(userState);
                                }
                                myHandler.obtainMessage(JOIN_SUCCESS, myId).sendToTarget();

                                rtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER, null);
                                findViewById(R.id.llay_avcall_menu_mic).setVisibility(View.VISIBLE);
                                findViewById(R.id.llay_avcall_menu_camera).setVisibility(View.VISIBLE);
                                returnChangeRole(uid,"setToBroadcasterSuccess");
                            }
                        });
                        dialogChoiceDelay.show();
                    }
                });

            }

        }

    }

    private void returnChangeRole(String uid,String action)
    {
        //返回
        AvMessage avMessage = new AvMessage();
        // Reply carrying the result action, version 2, platform and app name, sent to one uid with
        // sendMessage rather than to the whole session.
        avMessage.setAction(action);
        avMessage.setSessionId(avSessionInfo.getSessionResult().getId());
        avMessage.setSender(localUser.getLoginResult().getId());
        avMessage.setVersion("2");
        avMessage.setPlatform("TV");
        avMessage.setAppName("谈吧");

        PushData pushData = new PushData();
        pushData.setAv(avMessage);
        String data = MyApplication.getInstance().getmGson().toJson(pushData);
        ImAidlManage.getInstance().sendMessage(uid,data);
    }


    /**
     * 获取远端窗口
     *
     * @param surfaceView
     * @return
     */
    private View getRemoteView(SurfaceView surfaceView)
    {
        // Wraps a render surface in a tile inflated from viewlet_remote_user. The tile's click
        // handler decides whether to enter large mode or swap tiles.
        View renderView = getLayoutInflater().inflate(R.layout.viewlet_remote_user, null);
        final FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout)renderView.findViewById(R.id.flay_avcall_item_video)).addView(surfaceView, containerParams);
        // Keeps the video surface drawing above the window, so the slot layout cannot cover it.
        surfaceView.setZOrderOnTop(true);
        surfaceView.setZOrderMediaOverlay(true);

        // Finds the clicked tile's index in hasJoinList and acts on it, depending on whether large
        // mode is on.
        renderView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                for (int i =0;i<hasJoinList.size();i++)
                {
                    if(v.equals(hasJoinList.get(i).view))
                    {
                        UserState state = hasJoinList.get(i);
                        if(!isShowLarge)
                        {
                            // In the grid, clicking the first tile just enters large mode, and
                            // that tile becomes the main one.
                            if(i==0)//点击第一个窗口直接进入大屏
                            {
                                isShowLarge = true;
                                myHandler.removeMessages(CHANGE_LAYOUT);
                                myHandler.sendEmptyMessage(CHANGE_LAYOUT);
                            }else if(hasJoinList.size()==2)
                            {
                                // With two tiles, the first is rotated to the end so the clicked
                                // one becomes index 0 before large mode is built.
                                hasJoinList.add(hasJoinList.get(0));
                                hasJoinList.remove(0);
                                isShowLarge = true;
                                myHandler.removeMessages(CHANGE_LAYOUT);
                                myHandler.sendEmptyMessage(CHANGE_LAYOUT);
                            }else
                            {
                                // With three or more tiles, the clicked member is swapped onto the
                                // main tile.
                                sendExchange(state.uid,0);
                            }

                        }else
                        {
                            // In large mode, clicking the file tile reloads its file through
                            // openFile.
                            if(state.uid==0)//大屏为0，直接打开文件
                            {
                                if(hasJoinList.get(0).fileInfo!=null)
                                {
                                    openFile(hasJoinList.get(0).uid,hasJoinList.get(0).fileInfo);
                                }
                            }else if(hasJoinList.get(0).relateUid==state.uid)
                            {
                                // Clicking the member whose file is on the main tile brings that
                                // member's video to the main tile.
                                exchangVideoView(state.uid);
                            }else
                            {
                                //切换显示状态更新
                                exchangVideoView(state.uid);
                                // Clicking any other member brings them to the main tile, and
                                // opens their file if they have one.
                                if(state.fileInfo!=null)
                                {
                                    openFile(state.uid,state.fileInfo);
                                }
                            }
                        }

                        break;
                    }
                }
            }
        });
        return renderView;
    }

    /**
     * 删除远端用户
     *
     * @param uid
     */
    private void removeRemoteVideo(int uid)
    {
        // Removes a member's tile and state. If the leaver is on the main tile, or mirrored by it,
        // another member is first swapped onto the main tile.
        UserState remove = getUserState(uid);
        if(remove!=null)
        {
            // getShowTVId picks the replacement main member, preferring device-type-4 members,
            // then any other member, then the local one.
            if (hasJoinList.get(0).uid==uid||hasJoinList.get(0).relateUid==uid)
            {
                //切换到一个tv显示
                exchangVideoView(getShowTVId(uid));
                remove = getUserState(uid);
            }
            // The tile's parent is a single slot, so emptying it removes only this tile.
            if (remove.view != null)
            {
                ViewGroup parent = (ViewGroup) remove.view.getParent();
                if (parent != null)
                {
                    parent.removeAllViews();
                }
            }
            hasJoinList.remove(remove);

        }
        // Runs whenever a removal is processed, even for an unknown uid. The earliest waiting
        // member is appended and joined like a new arrival.
        if(noShowList.size()>0)
        {
            logUtil.d_3(TAG,"被选区视频用户:"+noShowList.get(0).uid);
            hasJoinList.add(noShowList.get(0));
            myHandler.obtainMessage(JOIN_SUCCESS,noShowList.get(0).uid).sendToTarget();
            noShowList.remove(0);
        }

    }

    /**
     * 两个显示窗口切换
     *
     * @param uid
     */
    private void exchangVideoView(int uid)
    {
        // Puts the member with this uid on the main tile. The current main member takes their
        // slot, or, in large mode with the file tile uninvolved, a three-way rotation is done. The
        // order, layout ids, render modes and focus are updated.
        UserState change = null;
        UserState origin = null;
        for (int i = 0; i < hasJoinList.size(); i++)
        {
            UserState state = hasJoinList.get(i);
            if (state != null)
            {
                if(i==0)
                {
                    origin = state;
                }
                if(uid==state.uid)
                {
                    change = state;
                }
                if (change != null&&origin!=null)
                {
                    break;
                }
            }
        }
        // Nothing happens when either tile is missing, when the uid is already on the main tile,
        // or when a tile has no view yet.
        if (change == null||origin==null)
            return;
        if(change.equals(origin))
            return;
        if (origin.view == null || change.view == null)
            return;

        // relate is the file tile. If it is one of the two tiles being swapped, its mirrored uid
        // is kept only for a refresh, and a plain two-way swap runs instead.
        int relateId = -1;
        UserState relate = getUserState(0);
        if(relate!=null&&(relate.uid==change.uid||relate.uid==origin.uid))
        {
            relateId = relate.relateUid;
            relate = null;
        }

        ViewGroup lay_change = (ViewGroup) lay_video_all.findViewById(change.layoutId);
        ViewGroup lay_origin = (ViewGroup) lay_video_all.findViewById(origin.layoutId);


        // Both slots must exist in the current layout, or the swap is skipped.
        if(lay_change==null||lay_origin==null)
            return;//防止空指针

        // Rotation example: main A in slot L0, file tile F in L1 and B in L3; exchanging B puts B
        // in L0, A in L1 and F in L3.
        if(isShowLarge&&relate!=null)
        {
            //放大状态有小窗口
            ViewGroup lay_relate = (ViewGroup) lay_video_all.findViewById(relate.layoutId);

            lay_change.removeView(change.view);
            lay_origin.removeView(origin.view);
            lay_relate.removeView(relate.view);

            lay_relate.addView(origin.view);
            lay_origin.addView(change.view);
            lay_change.addView(relate.view);

            //交换布局id
            int changeId = change.layoutId;
            change.layoutId = origin.layoutId;
            origin.layoutId = relate.layoutId;
            relate.layoutId = changeId;

            // The member moved onto the main area becomes index 0, which is what the rest of the
            // class treats as the main tile.
            hasJoinList.remove(change);
            hasJoinList.add(0,change);
        }else
        {
            //普通状态
            lay_change.removeView(change.view);
            // Plain swap: the two views trade slots and layout ids.
            lay_origin.removeView(origin.view);

            lay_change.addView(origin.view);
            lay_origin.addView(change.view);

            int changeId = change.layoutId;
            change.layoutId = origin.layoutId;
            origin.layoutId = changeId;
            hasJoinList.remove(change);
            hasJoinList.add(0,change);
        }

        // The main tile renders with FIT, the whole frame; small tiles use HIDDEN, cropped to
        // fill. Focus goes to a small tile.
        setLargeMode(change, true);
        setLargeMode(origin, false);
        if(relate!=null)
        {
            setLargeMode(relate, false);
            relate.view.requestFocus();
        }else
        {
            origin.view.requestFocus();

        }


        // In large mode the file tile's mirrored member is recomputed, and every tile involved is
        // redrawn. For the uid 0 tile its relateUid is refreshed instead.
        if(isShowLarge)
        {
            getUserInfo(0);
            if(change.uid!=0)
            {
                myHandler.obtainMessage(REFRESH_VIEW,change.uid).sendToTarget();
            }else
            {
                myHandler.obtainMessage(REFRESH_VIEW,change.relateUid).sendToTarget();
            }

            if(origin.uid!=0)
            {
                myHandler.obtainMessage(REFRESH_VIEW,origin.uid).sendToTarget();
            }else
            {
                myHandler.obtainMessage(REFRESH_VIEW,origin.relateUid).sendToTarget();
            }
            if(relateId!=-1)
            {
                myHandler.obtainMessage(REFRESH_VIEW,relateId).sendToTarget();
            }
        }


    }

    /**
     * 刷新屏幕显示状态
     * @param uid
     */
    private void refreshVideoViews(int uid)
    {
        // Redraws one tile's contents and overlays from its state: video or avatar, file image,
        // shared-file badge, shade, and the file buttons below the main tile.
        UserState state = getUserState(uid);
        if(state==null)
            return;
        View view = state.view;
        if(view==null)
            return;

        // A member tile shows video when state.video is true and the avatar otherwise. The first
        // child of the video frame is the render surface.
        if(uid!=0)
        {
            view.findViewById(R.id.iv_avcall_item_file).setVisibility(View.GONE);
            ImageView iv_avcall_item_head = (ImageView) view.findViewById(R.id.iv_avcall_item_head);

            if(state.video)
            {
                FrameLayout flay_avcall_item_video = (FrameLayout) view.findViewById(R.id.flay_avcall_item_video);
                View child = flay_avcall_item_video.getChildAt(0);
                child.setVisibility(View.VISIBLE);
                view.findViewById(R.id.flay_avcall_item_video).setVisibility(View.VISIBLE);
                iv_avcall_item_head.setVisibility(View.GONE);
            }else
            {
                FrameLayout flay_avcall_item_video = (FrameLayout) view.findViewById(R.id.flay_avcall_item_video);
                View child = flay_avcall_item_video.getChildAt(0);
                child.setVisibility(View.GONE);
                view.findViewById(R.id.flay_avcall_item_video).setVisibility(View.GONE);
                iv_avcall_item_head.setVisibility(View.VISIBLE);
            }
        }else
        {
            // The file tile shows the file image only while it is the main tile; as a small tile
            // it shows the mirrored member's avatar.
            if(hasJoinList.get(0).uid==0)
            {
                view.findViewById(R.id.iv_avcall_item_file).setVisibility(View.VISIBLE);
                view.findViewById(R.id.flay_avcall_item_video).setVisibility(View.GONE);
                view.findViewById(R.id.iv_avcall_item_head).setVisibility(View.GONE);
            }else
            {
                view.findViewById(R.id.iv_avcall_item_file).setVisibility(View.GONE);
                view.findViewById(R.id.flay_avcall_item_video).setVisibility(View.GONE);
                view.findViewById(R.id.iv_avcall_item_head).setVisibility(View.VISIBLE);
            }
        }

        // The shared-file badge marks the tile of the recorded owner, or the file tile mirroring
        // that owner.
        if(state.fileInfo!=null&&(state.uid==avSessionInfo.getSessionExtend().getFileOwnUid()||state.relateUid==avSessionInfo.getSessionExtend().getFileOwnUid()))
        {
            view.findViewById(R.id.tv_avcall_item_filestatus).setVisibility(View.VISIBLE);
        }else
        {
            view.findViewById(R.id.tv_avcall_item_filestatus).setVisibility(View.GONE);
        }

        // Shade covers the member whose file fills the main tile, and the file tile when its
        // mirrored member is on the main tile.
        if(hasJoinList.get(0).uid!=uid&&(hasJoinList.get(0).relateUid==uid||hasJoinList.get(0).uid==state.relateUid))
        {
            view.findViewById(R.id.tv_avcall_item_shade).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.tv_avcall_item_shade).setVisibility(View.GONE);
        }

        // Page and share buttons appear only in large mode, while the main tile shows the local
        // member's file.
        if(hasJoinList.get(0).relateUid==myId&&hasJoinList.get(0).fileInfo!=null)
        {
            if(llay_avcall_filebtn.getVisibility()!=View.VISIBLE&&isShowLarge)
            {
                llay_avcall_filebtn.setVisibility(View.VISIBLE);
            }
            if(llay_avcall_filebtn.getVisibility()==View.VISIBLE)
            {
                // Images have a single page, so the page arrows are hidden for them.
                if(StringUtil.isImageWithSuffixName(hasJoinList.get(0).fileInfo.fileItem.getExt()))
                {
                    findViewById(R.id.ibtn_avcall_file_left).setVisibility(View.GONE);
                    findViewById(R.id.ibtn_avcall_file_right).setVisibility(View.GONE);

                }else
                {
                    findViewById(R.id.ibtn_avcall_file_left).setVisibility(View.VISIBLE);
                    findViewById(R.id.ibtn_avcall_file_right).setVisibility(View.VISIBLE);
                }
            }
        }else
        {
            if(llay_avcall_filebtn.getVisibility()!=View.GONE)
            {
                llay_avcall_filebtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 更改麦克风状态
     * @param state
     * @param quality
     */
    private void refreshAudioGualityViews(int state,int quality)
    {
        // The engine reports the local user as uid 0, so that uid is mapped to myId.
        if(state==0)
            state = myId;
        UserState userState = getUserState(state);
        if(userState==null)
            return;
        View renderView = userState.view;
        if(renderView==null)
            return;

        ImageView iv_avcall_item_audio_quality = (ImageView) renderView.findViewById(R.id.iv_avcall_item_audio_quality);
        if(iv_avcall_item_audio_quality!=null)
        {
            // -1 is muted, and 0 to 5 select volume steps. For example, volume 200 divided by 40
            // gives 5; volume 255 gives 6, which matches no case, so the icon keeps its last
            // level.
            switch (quality)
            {
                case -1:
                    iv_avcall_item_audio_quality.setImageResource(R.mipmap.icon_speake_no);
                    break;

                case 0:
                    iv_avcall_item_audio_quality.setImageResource(R.mipmap.icon_speake_1);
                    break;

                case 1:
                    iv_avcall_item_audio_quality.setImageResource(R.mipmap.icon_speake_2);
                    break;
                case 2:
                    iv_avcall_item_audio_quality.setImageResource(R.mipmap.icon_speake_3);
                    break;
                case 3:
                    iv_avcall_item_audio_quality.setImageResource(R.mipmap.icon_speake_4);
                    break;
                case 4:
                    iv_avcall_item_audio_quality.setImageResource(R.mipmap.icon_speake_5);
                    break;
                case 5:
                    iv_avcall_item_audio_quality.setImageResource(R.mipmap.icon_speake_6);
                    break;
            }

        }

    }

    /**
     * 获取用户信息
     * @param uid
     */
    private void getUserInfo(int uid)
    {
        // Loads contact details for a tile and posts SHOW_USER_INFO with the uid in arg1. The
        // Message is filled in by whichever lookup callback runs.
        final Message msg = new Message();
        msg.what = SHOW_USER_INFO;
        msg.arg1 = uid;
        // For the file tile, it first decides which member the tile mirrors. It then copies that
        // member's uid and file and looks up that member's contact, while arg1 stays 0 so the
        // details land on the file tile.
        if(uid == 0)//主屏显示时
        {
            final UserState userState = getUserState(0);
            final UserState userState1;
            // If the file tile is already the main tile, it keeps its current member; otherwise it
            // takes whoever is on the main tile.
            if(hasJoinList.get(0).uid==0)//原先主屏0未赋值
            {
                userState1 = getUserState(userState.relateUid);
            }else{
                userState1 = hasJoinList.get(0);
            }
            if(userState1 == null)
                return;
            userState.relateUid = userState1.uid;
            userState.fileInfo = userState1.fileInfo;
            uid = userState.relateUid;
        }
        // A device digit of 4 means the contact is looked up by number, otherwise by user id. Both
        // use uid/10, e.g. 1234 gives "123".
        if(uid%10==4)
        {
            ContactsManage.getInstance().getUserNumber(uid / 10+"", new ContactsManage.OnGetListener()
            {
                @Override
                public void onSuccess(ContactsInfo obj)
                {
                    msg.obj = obj;
                    myHandler.sendMessage(msg);
                }
            });
        }else
        {
            ContactsManage.getInstance().getUser(uid / 10+"", new ContactsManage.OnGetListener()
            {
                @Override
                public void onSuccess(ContactsInfo obj)
                {
                    msg.obj = obj;
                    myHandler.sendMessage(msg);
                }
            });
        }

    }

    /**
     * 显示用户信息
     */
    private void showUserInfo(int agaroId,ContactsInfo userinfo)
    {
        logUtil.d_2(TAG,"获取用户信息："+MyApplication.getInstance().getmGson().toJson(userinfo));
        // Details arriving after the member has left are dropped.
        UserState userState = getUserState(agaroId);
        if(userState==null)
            return;
        userState.userinfo = userinfo;
        View renderView = userState.view;
        if(renderView != null)
        {
            // Device contacts show their device number and a fixed icon. People show their name
            // and their avatar loaded with Glide, or a default picture when no URL is set.
            if(userinfo.isTV())
            {
                TextView tv_avcall_item_name = (TextView) renderView.findViewById(R.id.tv_avcall_item_name);
                tv_avcall_item_name.setText(userinfo.getTvNumber());
                ImageView iv_avcall_item_head = (ImageView) renderView.findViewById(R.id.iv_avcall_item_head);
                iv_avcall_item_head.setImageResource(R.mipmap.cantact_tv_max);
            }else{
                TextView tv_avcall_item_name = (TextView) renderView.findViewById(R.id.tv_avcall_item_name);
                tv_avcall_item_name.setText(userinfo.getName());
                ImageView iv_avcall_item_head = (ImageView) renderView.findViewById(R.id.iv_avcall_item_head);
                String showUrl = userinfo.getHeadUrl();

                if(!Tool.isEmpty(showUrl))
                {
                    Glide.with(MyApplication.getAppContext()).load(Tool.getYun2winImg(showUrl)).placeholder(R.mipmap.avcall_default_person).into(iv_avcall_item_head);
                }else
                {
                    iv_avcall_item_head.setImageResource(R.mipmap.avcall_default_person);
                }
            }
        }
        // Redrawing afterwards picks up the avatar-versus-video choice for the new details.
        myHandler.obtainMessage(REFRESH_VIEW,agaroId).sendToTarget();
    }


    /**
     * 添加远端用户
     * @param uid
     */
    private void addRemoteVideo(int uid)
    {
        // Creates the tile and canvas for a member already in hasJoinList. Unknown uids and tiles
        // that already have a view are left alone.
        UserState addUserState = getUserState(uid);
        if(addUserState!=null)
        {
            if(addUserState.view!=null)
                return;
            SurfaceView surfaceView = RtcEngine.CreateRendererView(MyApplication.getAppContext());
            addUserState.view = getRemoteView(surfaceView);
            // The local member gets a local canvas, e.g. after becoming broadcaster; everyone else
            // gets a remote canvas for their uid.
            if(uid!=myId)
            {
                rtcEngine.setupRemoteVideo(new VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, uid));

            }else{
                rtcEngine.setupLocalVideo(new VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, myId));
            }

        }

    }


    /**
     * 根据视频个数刷新布局
     */
    private void changeAllVideoLayout()
    {
        // Lays out hasJoinList for the current mode. The grid drops the file tile and picks a
        // layout by head count; entering large mode builds the large layout with a file tile;
        // while large, only unplaced members are slotted.
        if(hasJoinList.size()==0)
            return;

        if(!isShowLarge)
        {
            // The file tile exists only in large mode, so the grid removes it first.
            UserState removeUserState = getUserState(0);
            if(removeUserState!=null)
            {
                hasJoinList.remove(removeUserState);
            }
            int joinCount = hasJoinList.size();//所有参与通话的人数（包括本地）
            if(joinCount>0)
            {
                setLargeMode(hasJoinList.get(0),false);
            }else
            {
                //清除画面
                rlay_avcall_main.removeView(lay_video_all);
                return;
            }

            // One or two members use the 2-slot grid, three the 3-slot, four or five the 5-slot,
            // and six or more the 7-slot.
            switch (joinCount)
            {
                case 1:
                case 2:
                    viewItemCount=2;
                    ViewGroup lay_video_all2 = (ViewGroup) getLayoutInflater().inflate(R.layout.avcall_video_2, null);
                    delectAllView();
                    lay_video_all = lay_video_all2;
                    for (int i = 0; i < joinCount; i++)
                    {
                        setLayout(getEmptyViewId(viewIdList2), i);
                    }
                    // A lone member leaves the second slot empty, and that slot gets the waiting
                    // layout instead.
                    if (joinCount == 1)
                    {
                        RelativeLayout relativeLayout = (RelativeLayout) lay_video_all.findViewById(getEmptyViewId(viewIdList2));
                        relativeLayout.removeAllViews();
                        getLayoutInflater().inflate(R.layout.avcall_video_waite,relativeLayout);
                    }
                    // Index 0 puts the grid beneath the other children of the main layout, so the
                    // menu and status views stay on top.
                    rlay_avcall_main.addView(lay_video_all, 0);

                    break;

                case 3:
                    viewItemCount=3;
                    ViewGroup lay_video_all3 = (ViewGroup) getLayoutInflater().inflate(R.layout.avcall_video_3, null);
                    delectAllView();
                    lay_video_all = lay_video_all3;
                    for (int i = 0; i < 3; i++)
                    {
                        setLayout(getEmptyViewId(viewIdList3), i);
                    }
                    rlay_avcall_main.addView(lay_video_all, 0);

                    break;

                case 4:
                case 5:
                    // The 5-slot and 7-slot grids are re-inflated only when the layout type
                    // changes. Otherwise only a count of exactly 5 (or 7) places the newest member
                    // into the first free slot.
                    if(viewItemCount!=5)
                    {
                        viewItemCount=5;
                        ViewGroup lay_video_all5 = (ViewGroup) getLayoutInflater().inflate(R.layout.avcall_video_5, null);
                        delectAllView();
                        lay_video_all = lay_video_all5;
                        for (int i = 0; i < 5; i++)
                        {
                            setLayout(getEmptyViewId(viewIdList5), i);
                        }
                        rlay_avcall_main.addView(lay_video_all, 0);
                    }else if(joinCount==5){
                        setLayout(getEmptyViewId(viewIdList5),4);

                    }

                    break;

                default:
                    if(viewItemCount!=7)
                    {
                        viewItemCount=7;
                        ViewGroup lay_video_all7 = (ViewGroup) getLayoutInflater().inflate(R.layout.avcall_video_7, null);
                        delectAllView();
                        lay_video_all = lay_video_all7;
                        for (int i = 0; i < 7; i++)
                        {
                            setLayout(getEmptyViewId(viewIdList7), i);
                        }
                        rlay_avcall_main.addView(lay_video_all, 0);
                    }else if(joinCount==7){
                        setLayout(getEmptyViewId(viewIdList7),6);
                    }

                    break;

            }
        }else if(viewItemCount!=-1)//大画面正显示时只能加入，不能隐藏
        {
            // Entering large mode builds the layout once; later calls fall to the last branch
            // while viewItemCount stays -1.
            viewItemCount=-1;

            // The file tile goes in at index 1, so the current main member stays on the main tile.
            // Its plain SurfaceView is never bound to the engine.
            if(getUserState(0)==null)
            {
                UserState userState=new UserState(0,false);
                SurfaceView surfaceView = new SurfaceView(mContext);
                userState.view=getRemoteView(surfaceView);
                if(hasJoinList.size()==0)
                {
                    hasJoinList.add(0,userState);
                }else
                {
                    hasJoinList.add(1,userState);
                }

                getUserInfo(0);
            }
            ViewGroup lay_video_large = (ViewGroup) getLayoutInflater().inflate(R.layout.avcall_video_large, null);
            delectAllView();
            lay_video_all = lay_video_large;
            // Index 0 gets FIT rendering, and the first small tile gets focus for D-pad
            // navigation.
            for (int i = 0; i < hasJoinList.size(); i++)
            {
                setLayout(getEmptyViewId(viewIdListMax), i);
                if(i==0)
                {
                    setLargeMode(hasJoinList.get(i),true);
                }else if(i==1)
                {
                    hasJoinList.get(i).view.requestFocus();
                }
            }
            rlay_avcall_main.addView(lay_video_all, 0);
            // The strip of small slots is raised above the main slot so the small tiles stay
            // visible.
            lay_video_all.findViewById(R.id.llay_video_large_min).bringToFront();
            // If the main member already has a file, it is opened right away.
            if(hasJoinList.get(0).fileInfo!=null)
            {
                openFile(hasJoinList.get(0).uid,hasJoinList.get(0).fileInfo);
            }
        }else//大图更新时，搜索layoutID没有值的view加入
        {
            // Only members whose layoutId is -1 are placed. When all eight slots are in use,
            // getEmptyViewId returns -1 and setLayout skips the member.
            for (int i = 0; i < hasJoinList.size(); i++)
            {
                if(hasJoinList.get(i).layoutId==-1)
                {
                    setLayout(getEmptyViewId(viewIdListMax), i);
                }
            }
        }

    }

    /**
     * 加入view到对应的item
     *
     * @param resId
     * @param position
     */
    private void setLayout(int resId, int position)
    {
        //防止空指针
        if(resId==-1)
            return;
        // Ignores a missing slot id or an index beyond the list.
        if(position>=hasJoinList.size())
            return;
        UserState userState = hasJoinList.get(position);
        if(userState==null)
            return;
        // The slot id is recorded even when the tile has no view yet, so getEmptyViewId treats the
        // slot as taken.
        userState.layoutId = resId;
        View view = userState.view;
        if(view==null)
            return;
        // A view can have only one parent, so its old slot is emptied first.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null)
        {
            parent.removeAllViews();
        }
        if(lay_video_all!=null)
        {
            RelativeLayout relativeLayout = (RelativeLayout) lay_video_all.findViewById(resId);
            if(relativeLayout!=null)
            {
                relativeLayout.removeAllViews();
                relativeLayout.addView(view);
                relativeLayout.invalidate();
                view.invalidate();
            }
        }
        //隐藏影子
        view.findViewById(R.id.tv_avcall_item_shade).setVisibility(View.GONE);



    }

    /**
     * 清空所有view
     */
    private void delectAllView()
    {
        // Each slot is emptied first so the tile views are released and can be added to the next
        // layout.
        if (lay_video_all != null)
        {
            for (int i = 0; i < lay_video_all.getChildCount(); i++)
            {
                ViewGroup slay = (ViewGroup) lay_video_all.getChildAt(i);
                slay.removeAllViews();
            }
            lay_video_all.removeAllViews();
            rlay_avcall_main.removeView(lay_video_all);
            lay_video_all = null;
        }
    }


    /**
     * 获取空位置的view的id
     *
     * @param viewIdList
     * @return
     */
    private int getEmptyViewId(int[] viewIdList)
    {
        // Returns the first id in array order that no member's layoutId holds, or -1 when all are
        // taken.
        for (int i = 0; i < viewIdList.length; i++)
        {
            int viewId = viewIdList[i];
            boolean isUsed = false;
            for (int j = 0; j < hasJoinList.size(); j++)
            {
                UserState userState = hasJoinList.get(j);
                if (userState != null && userState.layoutId == viewId)
                {
                    isUsed = true;
                    break;
                }
            }
            if (isUsed == false)
            {
                return viewIdList[i];
            }
        }
        return -1;
    }

    /**
     * 获取显示tv
     * @return
     */
    private int getShowTVId(int uid)
    {
        // Returns the replacement main uid, skipping the file tile, the local member and the
        // leaver. A device-type-4 member wins at once; otherwise the first other member is used,
        // and myId if there is none.
        int showId=-1;
        for (int i = 0;i<hasJoinList.size();i++)
        {
            UserState userState = hasJoinList.get(i);
            if(userState.uid!=0&&userState.uid!=myId&&userState.uid!=uid)
            {
                if(showId==-1)
                {
                    showId=userState.uid;
                }
                if(userState.uid%10==4)
                {
                    showId=userState.uid;
                    break;
                }
            }
        }
        if(showId==-1){
            showId=myId;
        }
        return showId;
    }

    /**
     * 通过对应的id获取保存的状态
     *
     * @param uid
     * @return
     */
    private UserState getUserState(int uid)
    {
        // Linear search by engine uid that returns the first match, or null. getUserState(0) finds
        // the file tile.
        for (int i = 0; i < hasJoinList.size(); i++)
        {
            UserState userState = hasJoinList.get(i);
            if (userState.uid == uid)
            {
                return userState;
            }
        }
        return null;
    }

    /**
     * 发送交换主屏
     *
     * @param uid
     * @param time
     */
    private void sendExchange(int uid, long time)
    {
        // Posts a main-tile swap after time milliseconds. Pending swaps are cancelled, so only the
        // latest request runs.
        Message msg = new Message();
        msg.what = EXCHANGE_VIEW;
        msg.obj = uid;
        myHandler.removeMessages(EXCHANGE_VIEW);
        myHandler.sendMessageDelayed(msg, time);
    }

    /**
     * 显示或隐藏菜单UI
     * @param isShow
     */
    private void showMenuBar(boolean isShow)
    {
        if (isShow)
        {
            // The slide distance is the menu width when the animation is first built; fill-after
            // keeps the panel at its end position.
            if (animMenuIn==null){
                int width = rlay_avcall_menu.getWidth();
                animMenuIn = new TranslateAnimation(-width, 0, 0, 0);
                animMenuIn.setFillAfter(true);
                animMenuIn.setDuration(300);
            }
            rlay_avcall_float.clearAnimation();
            rlay_avcall_float.startAnimation(animMenuIn);
            rlay_avcall_menu.setVisibility(View.VISIBLE);
            rlay_avcall_menu.requestFocus();
        } else
        {
            if(animMenuExit==null){
                int width =rlay_avcall_menu.getWidth();
                animMenuExit = new TranslateAnimation(0, -width, 0, 0);
                animMenuExit.setFillAfter(true);
                animMenuExit.setDuration(300);
            }
            rlay_avcall_float.clearAnimation();
            rlay_avcall_float.startAnimation(animMenuExit);
            // When the slide-out ends, focus moves from the menu to the video layout before the
            // menu becomes invisible, so D-pad focus stays on screen.
            animMenuExit.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    if(rlay_avcall_menu.findFocus()!=null&&lay_video_all!=null)
                    {
                        lay_video_all.requestFocus();
                    }
                    rlay_avcall_menu.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
        }

    }

    /**
     * 设置大屏/小屏的渲染模式和焦点
     * @param userState
     * @param isLarge
     */
    private void setLargeMode(UserState userState,boolean isLarge)
    {
        // The main tile renders FIT and cannot take focus; small tiles render HIDDEN and can, so
        // D-pad focus moves among them. The engine must already exist.
        if(isLarge){
            if(userState.uid != myId)
            {
                rtcEngine.setRemoteRenderMode(userState.uid, VideoCanvas.RENDER_MODE_FIT);
            }else {
                rtcEngine.setLocalRenderMode(VideoCanvas.RENDER_MODE_FIT);
            }
            userState.view.setFocusable(false);
        }else
        {
            if(userState.uid != myId)
            {
                rtcEngine.setRemoteRenderMode(userState.uid, VideoCanvas.RENDER_MODE_HIDDEN);
            }else {
                rtcEngine.setLocalRenderMode(VideoCanvas.RENDER_MODE_HIDDEN);
            }
            userState.view.setFocusable(true);
        }
    }

    /**
     * 发送1分钟通话的质量信息
     */
    private void sendStatis()
    {
       // The request body is built and signed once per call and then reused for every 60-second
       // upload. No callback is attached.
       if(avcallStatis==null)
       {
           avcallStatis = new AvcallStatis();
           avcallStatis.setUid(myId / 10 + "");
           avcallStatis.setDeviceType("4");
           avcallStatis.setVersion("v2");
           avcallStatis.setCreator(avSessionInfo.getCreatorId());
           avcallStatis.setCode(Tool.get32MD5("channelId=" + avSessionInfo.getSessionResult().getId() + "&creator=" + avSessionInfo.getCreatorId() + "&deviceType=4&uid=" + myId/10 + "&version=v2" + "SIGN_SALT_PLACEHOLDER"));
       }

        mApi.getAvcallStatisTemplate().sendAvcallStatis(avSessionInfo.getSessionResult().getId(), avcallStatis, null);
    }



    /**
     * 调用该方法设置摄像头状态
     * @param video
     */
    private void openCamera(boolean video)
    {
        // Updates the menu label, mutes or unmutes the local video stream, starts or stops the
        // preview, and switches the local tile between video and avatar.
        logUtil.d_2(TAG, " 调用打开摄像头功能 : "+video);
        myHandler.obtainMessage(SET_CAMERA,video).sendToTarget();
        rtcEngine.muteLocalVideoStream(!video);
        if (video)
        {
            rtcEngine.startPreview();
        } else
        {
            rtcEngine.stopPreview();
        }
        UserState userState = getUserState(myId);
        if(userState!=null)
        {
            userState.video = video;
            myHandler.obtainMessage(REFRESH_VIEW,myId).sendToTarget();
        }
    }

    /**
     * 保存当前通话的会话id
     * @param sessionId
     */
    private void saveSessionId(String sessionId)
    {
        // A null id clears the busy marker; onDestroy does that.
        prefManage.setStringValueByKey(PrefManage.StringKey.busyUIStatus, sessionId);
    }

    /**
     * 通话时更新listen状态
     * @param state
     */
    private void updataAnswerInfo(boolean state)
    {
        // Marks this member as listening and sets the enter flag in its extend. A non-creator also
        // marks the session as listened once and notifies the members. Any exception, such as bad
        // extend JSON, is printed and ignored.
        try
        {
            if(myMemberInfo!=null)
            {
                SessionMembersResult.MemberExtend memberExtend = MyApplication.getInstance().getmGson().fromJson(myMemberInfo.getExtend(), SessionMembersResult.MemberExtend.class);
                if(memberExtend==null)
                {
                    memberExtend = new SessionMembersResult.MemberExtend();
                }
                memberExtend.setListen(true);
                memberExtend.setEnter(state);
                myMemberInfo.setExtend(MyApplication.getInstance().getmGson().toJson(memberExtend));
                String avatarUrl = myMemberInfo.getAvatarUrl();
                // An empty avatar URL is sent as a single space.
                myMemberInfo.setAvatarUrl(Tool.isEmpty(avatarUrl)?" ":avatarUrl);

                mApi.getDataTemplate().modifySessionMember(UserManage.getInstance().getLocalUser().getLoginResult().getToken(),avSessionInfo.getSessionResult().getId(),myMemberInfo.getId(),myMemberInfo,null);

                if(!avSessionInfo.getCreatorId().equals(localUser.getLoginResult().getId()))
                {
                    // Only the first non-creator to enter flips the session's listen flag. The
                    // session is saved, a conferencelisten message with empty content is posted,
                    // and sync hints are pushed.
                    if(avSessionInfo.getSessionExtend()!=null&&!avSessionInfo.getSessionExtend().isListen())
                    {
                        avSessionInfo.getSessionExtend().setListen(true);
                        avSessionInfo.getSessionResult().setExtend(MyApplication.getInstance().getmGson().toJson(avSessionInfo.getSessionExtend()));
                        mApi.getDataTemplate().modifySession(localUser.getLoginResult().getToken(),avSessionInfo.getSessionResult().getId(),avSessionInfo.getSessionResult(),null);
                        final SessionMessage sessionMessage = new SessionMessage();
                        sessionMessage.setSender(UserManage.getInstance().getLocalUser().getLoginResult().getId());

                        SessionMessage.Content content = new SessionMessage.Content();

                        sessionMessage.setContent(content);
                        sessionMessage.setType("conferencelisten");
                        mApi.getDataTemplate().putSessionMessage(UserManage.getInstance().getLocalUser().getLoginResult().getToken(),
                                avSessionInfo.getSessionResult().getId(), sessionMessage, new MyCallback<SessionMessageResult.ImMessage>()
                                {
                                    @Override
                                    public void onSuccess(SessionMessageResult.ImMessage result)
                                    {
                                        List<SyncMessage> list = new ArrayList<>();
                                        SyncMessage syncMessage0 = new SyncMessage();
                                        syncMessage0.setType("0");
                                        SyncMessage syncMessage1 = new SyncMessage();
                                        syncMessage1.setType("1");
                                        syncMessage1.setSessionId("group_"+result.getSessionId());
                                        list.add(syncMessage0);
                                        list.add(syncMessage1);
                                        PushData pushData = new PushData();
                                        pushData.setSyncs(list);
                                        String data = MyApplication.getInstance().getmGson().toJson(pushData);
                                        logUtil.d_2(TAG,"邀请所有成员同步session = "+data);
                                        ImAidlManage.getInstance().sendMessageBySession(avSessionInfo.getSessionResult().getId(),data);
                                    }

                                    @Override
                                    public void onError(MyErrorMessage errorMessage)
                                    {

                                    }

                                    @Override
                                    public void onFinish()
                                    {

                                    }
                                });
                    }

                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Per-tile state. uid is the engine uid, with 0 for the file tile. relateUid, used only by the
     * file tile, is the member it shows, -1 for none. layoutId is the current slot, -1 when
     * unplaced.
     */
    class UserState
    {
        int uid;
        int relateUid = -1;
        int layoutId ;
        boolean video;
        View view;
        ContactsInfo userinfo;
        FileInfo fileInfo;

        public UserState(int uid,boolean video)
        {
            this.uid = uid;
            this.video = video;
            layoutId = -1;
        }
    }

    /**
     * A file shown for one member. currentPos is the zero-based page, pdfInfo holds the
     * converted-page layout once fetched, mId is the carrying message id and agaroUid is the
     * owner's engine uid.
     */
    class FileInfo
    {
        UserFileResult.UserFileItem fileItem;
        FilePdfInfoResult pdfInfo;
        int currentPos;
        int mId;
        int agaroUid;

        FileInfo(UserFileResult.UserFileItem fileItem)
        {
            this.fileItem = fileItem;
        }
    }


    /**
     * Engine callbacks. UI work is posted to myHandler or wrapped in runOnUiThread.
     */
    class MessageHandler extends BaseEngineEventHandler
    {
        /**
         * Cancels the 60-second failure timer and starts the stats cycle. It begins audio
         * detection (state 0) with a mic check 3 seconds later, and schedules a camera switch in
         * case the camera has not reported ready.
         */
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed)
        {
            logUtil.d_2(TAG, "加入频道成功");
            myHandler.removeMessages(JOIN_CHANGE_FAILD);
            myHandler.sendEmptyMessage(HIDE_PROGRESS);
            myHandler.sendEmptyMessage(SEND_STATIS);
            myHandler.sendEmptyMessageDelayed(MIC_STATUS,3000);
            audioStatus=0;
            myHandler.sendEmptyMessage(SHOW_AUDIOD_STATUS);
            if(!hasCream){
                myHandler.sendEmptyMessageDelayed(EXCHANGE_CAMERA,3000);
            }

        }

        @Override
        public void onUserJoined(final int uid, int elapsed)
        {
            //列表只在UI线程修改
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs on the UI thread because hasJoinList is also changed there. Up to 8
                    // tiles are shown; later arrivals wait in noShowList.
                    if(hasJoinList.size()<8)
                    {
                        UserState userJoinState = getUserState(uid);
                        // An existing state is reused, e.g. the local one re-added after a role
                        // change.
                        if (userJoinState == null)
                        {
                            userJoinState = new UserState(uid,false);
                            logUtil.d_3(TAG,"增加远端视频用户:"+userJoinState.uid);
                            hasJoinList.add(userJoinState);
                        }

                        myHandler.obtainMessage(JOIN_SUCCESS, uid).sendToTarget();
                    }else
                    {
                        //超过显示上限的id放入被选区
                        noShowList.add(new UserState(uid,false));
                    }
                }
            });

        }

        @Override
        public void onUserOffline(int uid)
        {
            // Once the activity is finishing, departures are ignored, since its views are being
            // torn down.
            if(isFinishing())
                return;
            myHandler.obtainMessage(REMOVE_VIEW, uid).sendToTarget();
        }

        @Override
        public void onUserMuteAudio(final int uid, final boolean muted)
        {
            //UI运行在UI线程
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A mute shows the muted icon; an unmute shows the lowest level until the next
                    // volume report.
                    refreshAudioGualityViews(uid,muted?-1:0);
                }
            });

        }

        /**
         * 禁用或开启视频
         * @param uid
         * @param muted
         */
        @Override
        public void onUserMuteVideo(final int uid, final boolean muted)
        {
            // Ignores reports from the engine's stats for this uid for 6 seconds, stops or resumes
            // receiving its video, and switches its tile between video and avatar.
            logUtil.d_3(TAG, "接受到声网回调onUserMuteVideo : "+uid);
            if(isFinishing())
                return;
            loseStatsUids.add(String.valueOf(uid));
            Message msg = new Message();
            msg.what = REMOVE_LOSE_UID;
            msg.obj = String.valueOf(uid);
            myHandler.sendMessageDelayed(msg,6000);
            rtcEngine.muteRemoteVideoStream(uid, muted);//禁用别人的视频

            UserState userStateG = getUserState(uid);
            if(userStateG!=null)
            {
                userStateG.video=!muted;
                myHandler.obtainMessage(REFRESH_VIEW,uid).sendToTarget();
            }
        }

        @Override
        public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats)
        {
            // Zero bitrate and zero frame rate while marked as having video switch the tile to the
            // avatar. Both nonzero while marked without video switch it back.
            UserState state = getUserState(stats.uid);
            if(state!=null&&!loseStatsUids.contains(String.valueOf(state.uid)))//丢失的比特率不作为消息回调结果
            {
                if(state.video&&stats.receivedBitrate==0&&stats.receivedFrameRate==0)
                {
                    state.video=false;
                    myHandler.obtainMessage(REFRESH_VIEW,state.uid).sendToTarget();
                }else if(!state.video&&stats.receivedBitrate!=0&&stats.receivedFrameRate!=0)
                {
                    state.video=true;
                    myHandler.obtainMessage(REFRESH_VIEW,state.uid).sendToTarget();
                }
            }

        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed)
        {
        }

        @Override
        public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats)
        {
        }

        @Override
        public void onRtcStats(IRtcEngineEventHandler.RtcStats stats)
        {
            // Total duration from the engine; the one-second tick scheduled afterwards keeps the
            // clock moving between reports.
            videoTime = stats.totalDuration;//会议时长
            //UI运行在UI线程
            AVCallGroupActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    tv_time.setText(Tool.stringForTimeAuto(videoTime));
                    myHandler.sendEmptyMessageDelayed(SHOW_VIDEO_TIME,1000);
                }
            });
        }

        @Override
        public void onNetworkQuality(int uid, final int txQuality, final int rxQuality)
        {
            //UI运行在UI线程
            if(uid==0)//本地数据状态展示
            {
                // Only the local link quality is shown. 1 and 2 hide the indicator; 3 to 5 show
                // bars from the best to the worst icon; 6 shows the unknown icon; other values
                // leave it unchanged.
                AVCallGroupActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        switch (txQuality)
                        {
                            case 1://非常好
                            case 2://好
                                llay_avcall_uplink.setVisibility(View.GONE);
                                break;

                            case 3://一般
                                iv_avcall_uplink.setImageResource(R.mipmap.icon_signal_3);
                                llay_avcall_uplink.setVisibility(View.VISIBLE);
                                break;

                            case 4://差
                                iv_avcall_uplink.setImageResource(R.mipmap.icon_signal_2);
                                llay_avcall_uplink.setVisibility(View.VISIBLE);
                                break;

                            case 5://极差
                                iv_avcall_uplink.setImageResource(R.mipmap.icon_signal_1);
                                llay_avcall_uplink.setVisibility(View.VISIBLE);
                                break;

                            case 6://质量未知
                                iv_avcall_uplink.setImageResource(R.mipmap.icon_signal_unknown);
                                llay_avcall_uplink.setVisibility(View.VISIBLE);
                                break;
                        }

                        switch (rxQuality)
                        {
                            case 1://非常好
                            case 2://好
                                llay_avcall_downlink.setVisibility(View.GONE);
                                break;

                            case 3://一般
                                iv_avcall_downlink.setImageResource(R.mipmap.icon_signal_3);
                                llay_avcall_downlink.setVisibility(View.VISIBLE);
                                break;

                            case 4://差
                                iv_avcall_downlink.setImageResource(R.mipmap.icon_signal_2);
                                llay_avcall_downlink.setVisibility(View.VISIBLE);
                                break;

                            case 5://极差
                                iv_avcall_downlink.setImageResource(R.mipmap.icon_signal_1);
                                llay_avcall_downlink.setVisibility(View.VISIBLE);
                                break;

                            case 6://质量未知
                                iv_avcall_downlink.setImageResource(R.mipmap.icon_signal_unknown);
                                llay_avcall_downlink.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                });
            }
        }

        @Override
        public void onAudioVolumeIndication(final IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume)
        {
            //UI运行在UI线程
            AVCallGroupActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The local entry has uid 0 here; the first positive local volume sets hasMic
                    // and refreshes the status line.
                    for (IRtcEngineEventHandler.AudioVolumeInfo info : speakers)
                    {
                        refreshAudioGualityViews(info.uid,info.volume/40);
                        if(!hasMic&&info.uid==0)
                        {
                            if(info.volume>0)
                            {
                                hasMic=true;
                                myHandler.sendEmptyMessage(SHOW_AUDIOD_STATUS);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onVideoStopped()
        {
            // Local video stopping mutes the local stream and shows the local avatar.
            if(rtcEngine!=null)
            {
                rtcEngine.muteLocalVideoStream(true);
            }
            UserState userStateG = getUserState(myId);
            if(userStateG!=null)
            {
                userStateG.video=false;
                myHandler.obtainMessage(REFRESH_VIEW,myId).sendToTarget();
            }
        }

        @Override
        public void onCameraReady()
        {
            logUtil.d_3(TAG,"摄像头打开成功");
            // A ready camera cancels any pending camera switch and shows local video.
            hasCream=true;
            myHandler.obtainMessage(SET_CAMERA, true).sendToTarget();
            myHandler.removeMessages(EXCHANGE_CAMERA);
            UserState userStateG = getUserState(myId);
            if(userStateG!=null)
            {
                userStateG.video=true;
                myHandler.obtainMessage(REFRESH_VIEW,myId).sendToTarget();
            }
        }

        /**
         * 声网异常信息回调
         * @param err
         */
        @Override
        public void onError(final int err)
        {
            logUtil.d_2(TAG,"错误信息 error = " + err);
            // Error 1003 sets the camera label to off and runs a camera switch at once. Other
            // codes are only logged.
            if(err==1003)
            {
                myHandler.obtainMessage(SET_CAMERA, false).sendToTarget();
                myHandler.sendEmptyMessage(EXCHANGE_CAMERA);
            }
        }
    }

    private void getAvcallMessageFile(final String uid, final AvMessage avMessage)
    {
        // Finds the message named by avMessage's mId among the session's newest 1000 file and
        // image messages. It builds a file item from that message, records the sender as file
        // owner in the local extend and opens the file on the main tile.
        QueryParameter queryParameter = new QueryParameter();
        queryParameter.setFilter_term("file,image");
        queryParameter.setLimit("1000");
        mApi.getDataTemplate().getSessionMessage(localUser.getLoginResult().getToken(),
                avSessionInfo.getSessionResult().getId(),
                queryParameter, null, new MyCallback<SessionMessageResult>()
                {
                    @Override
                    public void onSuccess(SessionMessageResult result)
                    {
                        for (SessionMessageResult.ImMessage imMessage:result.getEntries())
                        {
                            if(imMessage.getId().equals(avMessage.getmId()))
                            {
                                UserFileResult.UserFileItem item = new UserFileResult.UserFileItem();
                                SessionMessage.Content content = MyApplication.getInstance().getmGson().fromJson(imMessage.getContent(), SessionMessage.Content.class);

                                //最新消息体装配
                                item.setSrc(content.getSrc());
                                item.setName(content.getName());
                                item.setFileId(content.getFileId());
                                item.setSessionId(content.getSessionId());
                                item.setOriginSessionId(content.getOriginSessionId());
                                // The MD5 sent in the push takes priority over the one stored in
                                // the message.
                                if(!Tool.isEmpty(avMessage.getMd5()))
                                {
                                    item.setMd5(avMessage.getMd5());
                                }else if(!Tool.isEmpty(content.getMd5()))
                                {
                                    item.setMd5(content.getMd5());
                                }
                                // A file message is treated as pdf and an image message as png.
                                // This decides which branch openFile takes.
                                if(imMessage.getType().equals("file"))
                                {
                                    item.setExt("pdf");
                                }else if(imMessage.getType().equals("image"))
                                {
                                    item.setExt("png");
                                }

                                FileInfo fileInfo = new FileInfo(item);
                                fileInfo.currentPos = avMessage.getFilePage();
                                // The mId must be numeric, or Integer.valueOf throws.
                                fileInfo.mId = Integer.valueOf(avMessage.getmId());
                                // Owner engine uid, login id times 10 plus device type, e.g. "123"
                                // and 4 give 1234.
                                fileInfo.agaroUid = Integer.valueOf(uid)*10+avMessage.getDeviceType();
                                if(!isShowLarge)
                                {
                                    isShowLarge = true;
                                    changeAllVideoLayout();
                                }
                                int fileOwnUid = avSessionInfo.getSessionExtend().getFileOwnUid();

                                // A different previous owner loses its file state, except the
                                // local member, and its tile is redrawn.
                                if(fileOwnUid!=0&&fileOwnUid!=fileInfo.agaroUid)
                                {
                                    if(fileOwnUid!=myId&&getUserState(fileOwnUid)!=null)
                                    {
                                        getUserState(fileOwnUid).fileInfo=null;
                                    }
                                    myHandler.obtainMessage(REFRESH_VIEW,fileOwnUid).sendToTarget();
                                }
                                // Only the in-memory extend changes here; the session on the
                                // server is not written.
                                avSessionInfo.getSessionExtend().setmId(imMessage.getId());
                                avSessionInfo.getSessionExtend().setFileMd5(item.getMd5());
                                avSessionInfo.getSessionExtend().setFileOwnUid(fileInfo.agaroUid);

                                openFile(fileInfo.agaroUid,fileInfo);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onError(MyErrorMessage errorMessage)
                    {

                    }

                    @Override
                    public void onFinish()
                    {

                    }
                });
    }

    private void getFileSession(final UserFileResult.UserFileItem fileItem)
    {
        // A file with no session id is first registered through getMarkSession, which returns the
        // file id and session ids it needs before sharing. Errors are silent.
        if(Tool.isEmpty(fileItem.getSessionId()))
        {
            MarkSession markSession = new MarkSession();
            markSession.setUserName(UserManage.getInstance().getLocalUser().getLoginResult().getName());
            markSession.setFileName(fileItem.getName());
            markSession.setAvatarUrl(UserManage.getInstance().getLocalUser().getLoginResult().getAvatarUrl());

            mApi.getDataTemplate().getMarkSession(UserManage.getInstance().getLocalUser().getLoginResult().getToken(),
                    fileItem.getId(), markSession, new MyCallback<MarkSessionResult>()
                    {
                        @Override
                        public void onSuccess(MarkSessionResult result)
                        {
                            fileItem.setFileId(Integer.valueOf(result.getFileId()));
                            fileItem.setSessionId(result.getSessionId());
                            fileItem.setOriginSessionId(result.getOriginSessionId());
                            if(!isShowLarge)
                            {
                                isShowLarge = true;
                                changeAllVideoLayout();
                            }
                            // The picked file always opens as the local member's own file. The
                            // local provider data is updated with the new ids.
                            openFile(myId,new FileInfo(fileItem));
                            TvFileManage.getInstance().updataProviderData(fileItem);
                        }

                        @Override
                        public void onError(MyErrorMessage errorMessage)
                        {

                        }

                        @Override
                        public void onFinish()
                        {

                        }
                    });
        }else {
            if(!isShowLarge)
            {
                isShowLarge = true;
                changeAllVideoLayout();
            }
            openFile(myId,new FileInfo(fileItem));
        }
    }

    /**
     * Attaches the file to its owner's state, ensures large mode, and moves the owner and then the
     * file tile onto the main tile. It then loads pages (office and PDF types) or an image, and
     * re-shares when this device owns a share of a different file.
     */
    private void openFile(final int agaroUid,FileInfo fileInfo)
    {
        // The owner must be in hasJoinList; a missing state makes this line throw.
        UserState userState = getUserState(agaroUid);
        userState.fileInfo = fileInfo;
        if(!isShowLarge)
        {
            isShowLarge = true;
            changeAllVideoLayout();
        }
        //判断换对方
        if(getUserState(0).relateUid!=agaroUid)
        {
            // Trace with main A, file tile F mirroring A, owner B: exchanging B puts B on main and
            // F now mirrors B; exchanging 0 then puts F on main, still mirroring B.
            exchangVideoView(agaroUid);
        }
        //判断显示0
        if(hasJoinList.get(0).uid!=0)
        {
            exchangVideoView(0);
        }else{
            getUserInfo(0);
        }


        UserFileResult.UserFileItem fileItem = fileInfo.fileItem;
        // Without an extension, the text after the last dot of the name is used, lowercased, e.g.
        // "Report.PDF" gives "pdf".
        String suffix = fileItem.getExt();
        if(StringUtil.isEmpty(suffix)){
            String name = fileItem.getName();
            if(name!=null && name.lastIndexOf(".")>=0){
                suffix = name.substring(name.lastIndexOf(".")+1).toLowerCase();
            }
            fileItem.setExt(suffix);

        }
        if(StringUtil.isXlsFileWithSuffixName(suffix)
                || StringUtil.isDocFileWithSuffixName(suffix)
                || StringUtil.isPPTFileWithSuffixName(suffix)
                || StringUtil.isPdfFileWithSuffixName(suffix))
        {
            showProgress("获取文件信息中...",false);
            // When page info is already on this FileInfo, the current page is rendered at once.
            // Otherwise the page info is fetched by MD5 and stored on the owner's current
            // FileInfo.
            if(fileInfo.pdfInfo!=null&&fileInfo.fileItem.getMd5().equals(fileItem.getMd5()))
            {
                getFileImage(agaroUid,fileInfo);
            }else{
                mApi.getToPdfTemplate().getFileInfo(fileItem.getMd5(),new MyCallback<FilePdfInfoResult>()
                {
                    @Override
                    public void onSuccess(FilePdfInfoResult pdfInfo)
                    {
                        UserState userState1 = getUserState(agaroUid);
                        userState1.fileInfo.pdfInfo = pdfInfo;
                        getFileImage(userState1.uid,userState1.fileInfo);
                    }

                    @Override
                    public void onError(MyErrorMessage errorMessage)
                    {
                        showError("获取文件信息失败",false);
                    }

                    @Override
                    public void onFinish()
                    {

                    }
                });
            }

            //pdf文件下载，获取pdf图片
        }else{
            // Images fall back to the item's URL, then its thumbnail, when no source is set.
            if(StringUtil.isImageWithSuffixName(suffix)){
                if(Tool.isEmpty(fileItem.getSrc())){
                    if(!Tool.isEmpty(fileItem.getUrl())){
                        fileItem.setSrc(fileItem.getUrl());
                    } else if(!Tool.isEmpty(fileItem.getThumbnail())){
                        fileItem.setSrc(fileItem.getThumbnail());
                    }
                }
                if(!Tool.isEmpty(fileItem.getSrc())) {


                    String imageUrl = Tool.getYun2winImg(fileItem.getSrc());
                    // For URLs on the image host checked here, ImageHandler supplies a 1080p
                    // thumbnail URL instead.
                    if(imageUrl.contains("yun2win.com")){
                        imageUrl = ImageHandler.getThumbnail1080P(imageUrl);
                    }

                    loadImg(userState.uid,imageUrl);
                }
            }else
            {
                showError("分享文件打开失败!",false);
            }

        }
        // If this device owns the share but the recorded MD5 is for another file, shareFile
        // re-announces with the file just opened.
        if(avSessionInfo.getSessionExtend().getFileOwnUid()==myId)
        {
            if(!avSessionInfo.getSessionExtend().getFileMd5().equals(userState.fileInfo.fileItem.getMd5()))
            {
                shareFile();
            }
        }

    }

    /**
     * Renders one page. Pages are converted in units of unitSize pages: the unit is pos/unitSize
     * and the page inside it is the remainder. For example, unitSize 10 and pos 23 give unit 2,
     * page 3.
     */
    private void getFileImage(final int agaroUid,final FileInfo fileInfo)
    {
        try
        {
            showProgress("文件下载中...",false);
            final int position = fileInfo.currentPos;
            // Out-of-range pages or units return without rendering, leaving the progress dialog
            // up.
            if(position > fileInfo.pdfInfo.getPageCount()){
                return;
            }
            final int currentUnit = position/fileInfo.pdfInfo.getUnitSize();
            if(currentUnit >= fileInfo.pdfInfo.getUnitCount()){
                return;
            }
            final String downUrl = "http://doc2pi.yun2win.com/v1/documents/" + fileInfo.fileItem.getMd5() + "/pdfs/" + currentUnit;
            final String showPos = String.valueOf(position - currentUnit*fileInfo.pdfInfo.getUnitSize());
            // Downloads the unit's PDF, renders the page to a local image, then shows it and
            // preloads. Each stage's failure shows an error that does not end the call.
            PdfManage.getInstance().download(downUrl, new PdfManage.OnPdfListener()
            {
                @Override
                public void onSuccess(String localPath)
                {
                    showProgress("加载文件中...",false);
                    PdfManage.getInstance().getPDFImageUrl(downUrl,showPos,new PdfManage.OnPdfListener()
                    {
                        @Override
                        public void onSuccess(String localPath)
                        {
                            loadImg(agaroUid,localPath);
                            PreFilePdfLoad(fileInfo.currentPos,fileInfo);
                        }

                        @Override
                        public void onError(Throwable e)
                        {
                            showError("文件转档失败!",false);
                        }
                    });
                }

                @Override
                public void onError(Throwable e)
                {
                    showError("文件下载失败!",false);
                }
            });
        }catch (Exception e)
        {
            // Exceptions, such as missing pdfInfo, are printed and ignored.
            e.printStackTrace();
        }

    }

    private void loadImg(int agaroUid,String url)
    {
        myHandler.sendEmptyMessage(HIDE_PROGRESS);
        // Loads only when the main tile is the file tile showing this owner, so a result for a
        // file no longer on screen is dropped.
        if(hasJoinList.size()>0&&hasJoinList.get(0).uid==0&&hasJoinList.get(0).relateUid==agaroUid)
        {
            View view = hasJoinList.get(0).view;
            ImageView img = (ImageView) view.findViewById(R.id.iv_avcall_item_file);

            logUtil.d_3(TAG," 加载 url;"+url);

            // Fits the image into a 1920×1080 target scaled by Tool, without animation, caching
            // all sizes, with the loading picture as placeholder and error image.
            Glide.with(mContext)
                    .load(url)
                    .fitCenter()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)//缓存全尺寸
                    .override(Tool.getDimenWidth(mContext,1920),
                            Tool.getDimenhight(mContext,1080))
                    .placeholder(R.mipmap.slideloading)	//占位图
                    .error(R.mipmap.slideloading)
                    .into(img);
        }
    }

    /**
     * 预加载指定页所在的pdf分卷
     * @param pagePostion
     * @param fileInfo
     */
    private void PreFilePdfLoad(int pagePostion, FileInfo fileInfo)
    {
        try
        {
            // Ensures the unit holding the page is downloaded, then renders that page in the
            // background while PdfManage is idle. The null listener discards the result.
            if(pagePostion > fileInfo.pdfInfo.getPageCount() || pagePostion < 0)
            {
                return;
            }
            logUtil.d_3(TAG, "预加载图片 index = " + pagePostion);
            final int currentUnit = pagePostion / fileInfo.pdfInfo.getUnitSize();
            if (currentUnit >= fileInfo.pdfInfo.getUnitCount())
            {
                return;
            }
            final String downUrl = "http://doc2pi.yun2win.com/v1/documents/" + fileInfo.fileItem.getMd5() + "/pdfs/" + currentUnit;
            final int showPos = pagePostion - currentUnit * fileInfo.pdfInfo.getUnitSize();
            PdfManage.getInstance().download(downUrl, new PdfManage.OnPdfListener()
            {
                @Override
                public void onSuccess(String localPath)
                {

                    if(!PdfManage.getInstance().isPDFImageBusy())
                    {
                        PdfManage.getInstance().getPDFImageUrl(downUrl,showPos+"",null);//预加载页面图片

                    }

                }

                @Override
                public void onError(Throwable e)
                {
                    logUtil.d_2(TAG,"预加载图片失败");
                }
            });
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Requires the local member to hold a file. It records this device as owner, clears the
     * previous owner and announces the file with avcall_openFile, reusing a matching session
     * message or posting a new one.
     */
    private void shareFile()
    {
        int oldUid = avSessionInfo.getSessionExtend().getFileOwnUid();
        final UserState myState = getUserState(myId);
        avSessionInfo.getSessionExtend().setFileMd5(myState.fileInfo.fileItem.getMd5());
        avSessionInfo.getSessionExtend().setFileOwnUid(myId);
        avSessionInfo.getSessionResult().setExtend(MyApplication.getInstance().getmGson().toJson(avSessionInfo.getSessionExtend()));
        myHandler.obtainMessage(REFRESH_VIEW,myId).sendToTarget();
        // The previous owner, if remote, loses its file state and its tile is redrawn.
        if(oldUid!=0&&oldUid!=myId)
        {
            if(getUserState(oldUid)!=null)
                getUserState(oldUid).fileInfo=null;
            myHandler.obtainMessage(REFRESH_VIEW,oldUid).sendToTarget();
        }

        QueryParameter queryParameter = new QueryParameter();
        queryParameter.setFilter_term("file,image");
        queryParameter.setLimit("1000");

        mApi.getDataTemplate().getSessionMessage(localUser.getLoginResult().getToken(), avSessionInfo.getSessionResult().getId(), queryParameter, null, new MyCallback<SessionMessageResult>()
        {
            @Override
            public void onSuccess(SessionMessageResult result)
            {
                boolean isFind = false;
                for (SessionMessageResult.ImMessage imMessage : result.getEntries())
                {
                    SessionMessage.Content content = MyApplication.getInstance().getmGson().fromJson(imMessage.getContent(), SessionMessage.Content.class);
                    // Messages are matched by file id; the first match supplies mid.
                    if(content.getFileId()==myState.fileInfo.fileItem.getFileId())
                    {
                        isFind = true;
                        mid = imMessage.getId();
                        AvMessage avMessage = new AvMessage();
                        avMessage.setAction("avcall_openFile");
                        avMessage.setmId(imMessage.getId());
                        avMessage.setFilePage(myState.fileInfo.currentPos);
                        avMessage.setDeviceType(4);
                        avMessage.setSessionId(avSessionInfo.getSessionResult().getId());
                        avMessage.setSender(localUser.getLoginResult().getId());
                        avMessage.setMd5(myState.fileInfo.fileItem.getMd5());
                        PushData pushData = new PushData();
                        pushData.setAv(avMessage);
                        String data = MyApplication.getInstance().getmGson().toJson(pushData);
                        ImAidlManage.getInstance().sendMessageBySession(avSessionInfo.getSessionResult().getId(),data);
                        break;
                    }
                }
                // With no match, a message typed image or file is posted. On success its id
                // becomes mid, the open-file push is sent, and the id is saved in the session
                // extend on the server.
                if (!isFind)
                {
                    final SessionMessage sessionMessage = new SessionMessage();
                    sessionMessage.setSender(UserManage.getInstance().getLocalUser().getLoginResult().getId());
                    if(StringUtil.isImageWithSuffixName(myState.fileInfo.fileItem.getExt()))
                    {
                        sessionMessage.setType("image");
                    }else
                    {
                        sessionMessage.setType("file");
                    }
                    SessionMessage.Content content = new SessionMessage.Content();
                    content.setText(UserManage.getInstance().getLocalUser().getLoginResult().getName() + "共享了文件");
                    content.setTimestamp(String.valueOf(System.currentTimeMillis()));
                    content.setFileId(myState.fileInfo.fileItem.getFileId());
                    content.setName(myState.fileInfo.fileItem.getName());
                    content.setSessionId(myState.fileInfo.fileItem.getSessionId());
                    content.setOriginSessionId(myState.fileInfo.fileItem.getOriginSessionId());
                    content.setSrc(myState.fileInfo.fileItem.getSrc());
                    content.setMd5(myState.fileInfo.fileItem.getMd5());

                    sessionMessage.setContent(content);

                    mApi.getDataTemplate().putSessionMessage(UserManage.getInstance().getLocalUser().getLoginResult().getToken(),
                            avSessionInfo.getSessionResult().getId(),
                            sessionMessage,new MyCallback<SessionMessageResult.ImMessage>()
                            {
                                @Override
                                public void onSuccess(SessionMessageResult.ImMessage result)
                                {
                                    mid = result.getId();
                                    AvMessage avMessage = new AvMessage();
                                    avMessage.setAction("avcall_openFile");
                                    avMessage.setmId(result.getId());
                                    avMessage.setFilePage(myState.fileInfo.currentPos);
                                    avMessage.setDeviceType(4);
                                    avMessage.setSessionId(avSessionInfo.getSessionResult().getId());
                                    avMessage.setSender(localUser.getLoginResult().getId());
                                    avMessage.setMd5(myState.fileInfo.fileItem.getMd5());
                                    PushData pushData = new PushData();
                                    pushData.setAv(avMessage);
                                    String data = MyApplication.getInstance().getmGson().toJson(pushData);
                                    ImAidlManage.getInstance().sendMessageBySession(avSessionInfo.getSessionResult().getId(),data);

                                    avSessionInfo.getSessionExtend().setmId(mid);
                                    avSessionInfo.getSessionResult().setExtend(MyApplication.getInstance().getmGson().toJson(avSessionInfo.getSessionExtend()));

                                    mApi.getDataTemplate().modifySession(localUser.getLoginResult().getToken(),avSessionInfo.getSessionResult().getId(),avSessionInfo.getSessionResult(),null);
                                }

                                @Override
                                public void onError(MyErrorMessage errorMessage)
                                {

                                }

                                @Override
                                public void onFinish()
                                {

                                }
                            });
                }
            }

            @Override
            public void onError(MyErrorMessage errorMessage)
            {

            }

            @Override
            public void onFinish()
            {

            }
        });
    }

    /**
     * 关闭共享
     * @param closeUid
     */
    private void closeShare(int closeUid)
    {
        // Stops a share. If the uid is the recorded owner, the owner fields are cleared (0 means
        // no owner); if it is this device, the session is saved and avcall_closeFile is pushed.
        if(avSessionInfo.getSessionExtend()!=null)
        {
            if (closeUid == avSessionInfo.getSessionExtend().getFileOwnUid())
            {
                avSessionInfo.getSessionExtend().setmId("");
                avSessionInfo.getSessionExtend().setFileMd5("");
                avSessionInfo.getSessionExtend().setFileOwnUid(0);
                avSessionInfo.getSessionResult().setExtend(MyApplication.getInstance().getmGson().toJson(avSessionInfo.getSessionExtend()));
                if(closeUid==myId)
                {
                    //取消共享
                    mApi.getDataTemplate().modifySession(localUser.getLoginResult().getToken(),avSessionInfo.getSessionResult().getId(),avSessionInfo.getSessionResult(),null);

                    AvMessage avMessage = new AvMessage();
                    avMessage.setAction("avcall_closeFile");
                    avMessage.setDeviceType(4);
                    avMessage.setSessionId(avSessionInfo.getSessionResult().getId());
                    avMessage.setSender(localUser.getLoginResult().getId());

                    PushData pushData = new PushData();
                    pushData.setAv(avMessage);
                    String data = MyApplication.getInstance().getmGson().toJson(pushData);
                    ImAidlManage.getInstance().sendMessageBySession(avSessionInfo.getSessionResult().getId(),data);

                }
            }
        }
        // A remote member's file is dropped, and if the main file tile shows it, that member's
        // video is swapped onto the main tile. The local member's file is kept.
        if(closeUid!=myId)
        {
            UserState userState = getUserState(closeUid);
            if(userState!=null)
            {
                userState.fileInfo = null;
                if(hasJoinList.get(0).uid==0&&hasJoinList.get(0).relateUid==closeUid)
                {
                    exchangVideoView(closeUid);
                }
            }
        }
        myHandler.obtainMessage(REFRESH_VIEW,closeUid).sendToTarget();
        // A file tile mirroring this uid re-resolves its member and file through getUserInfo(0).
        UserState userState = getUserState(0);
        if(userState!=null&&userState.relateUid==closeUid)
        {
            getUserInfo(0);
        }
    }

    /**
     * 显示文件
     */
    private void showSessionFile()
    {
        // Runs when the recorded owner joins. It rebuilds an open-file message from the session
        // extend and the owner's saved page, then follows the same path as a received push.
        if(getUserState(avSessionInfo.getSessionExtend().getFileOwnUid())!=null)
        {
            // The owner uid splits into login id and device digit, e.g. 1234 gives "123" and 4.
            String uid = String.valueOf(avSessionInfo.getSessionExtend().getFileOwnUid()/10);
            AvMessage avMessage = new AvMessage();
            avMessage.setMd5(avSessionInfo.getSessionExtend().getFileMd5());
            avMessage.setmId(avSessionInfo.getSessionExtend().getmId());
            avMessage.setDeviceType(avSessionInfo.getSessionExtend().getFileOwnUid()%10);

            // The starting page comes from the owner's member extend. Without one, the page stays
            // at the message default.
            for (SessionMembersResult.Members members :avSessionInfo.getSessionMembersResult().getEntries())
            {
                if(members.getUserId().equals(uid))
                {
                    SessionMembersResult.MemberExtend memberExtend = MyApplication.getInstance().getmGson().fromJson(members.getExtend(), SessionMembersResult.MemberExtend.class);
                    if(memberExtend!=null)
                    {
                        avMessage.setFilePage(memberExtend.getFilePage());
                        break;
                    }
                }
            }
            getAvcallMessageFile(uid,avMessage);
        }
    }

    /**
     * 显示进度动画
     *
     * @param content 进度页面的文字内容
     */
    private void showProgress(String content,boolean isCancle)
    {
        // isCancle decides whether cancelling this progress ends the call. Text changes apply at
        // once when the dialog exists.
        this.isProgressFinish = isCancle;
        if (proDialog != null)
        {
            proDialog.tv_mydialog_text.setText(content);
        }
        if (proDialog == null || !proDialog.isShowing())
        {
            myHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    }

    /**
     * 显示错误提示
     *
     * @param message 错误内容
     */
    private void showError(final String message,boolean isCancle)
    {
        // Only the latest pending error is kept. The flag is set at once, so it also governs a
        // dialog already shown.
        this.isErrorFinish = isCancle;
        myHandler.removeMessages(SHOW_ERROR);
        myHandler.obtainMessage(SHOW_ERROR, message).sendToTarget();
    }

    /**
     * 更新本地通话记录
     * @param uid
     */
    private void updataLocalCallInfo(int uid)
    {
        // Extends the local call record when a member's details arrive. The local member and the
        // file tile are skipped.
        if(uid==0|| uid==myId)
            return;
        // Exactly two entries means a one-to-one call and always updates. Larger calls update only
        // for members whose login id is not yet in the ";"-joined list.
        if(hasJoinList.size()==2||(hasJoinList.size()>2&&!callInfo.getMembers().contains(String.valueOf(uid/10))))
        {
            UserState userState = getUserState(uid);
            String members = callInfo.getMembers();
            String names = callInfo.getName();

            if(Tool.isEmpty(callInfo.getMembers()))
            {
                members = userState.userinfo.getUserId();
                names = userState.userinfo.getName();
            }else{
                // Uses the same "、"-joined names with the 20-character cap as getSessionMembers.
                // userinfo is set, because showUserInfo ran just before.
                if(!members.contains(userState.userinfo.getUserId()))
                {
                    members = members + ";" + userState.userinfo.getUserId();
                    if(names.length()<20)
                    {
                        names = names + "、" + userState.userinfo.getName();
                    }else{
                        names = names + "...";
                    }
                }
            }
            callInfo.setMembers(members);
            callInfo.setName(names);
            callInfo.setMettingTime(System.currentTimeMillis());
            callInfo.setMeetingId(avSessionInfo.getSessionResult().getId());
            // The creator's record becomes callOutAccept. Others become callInAccept, but only
            // while a bound user exists.
            if(avSessionInfo.getCreatorId().equals(localUser.getLoginResult().getId()))
            {
                callInfo.setAnswerState("callOutAccept");
            }else if(UserManage.getInstance().getBindUser()!=null)
            {
                callInfo.setAnswerState("callInAccept");
            }

            myHandler.obtainMessage(SAVE_MEETING_INFO, callInfo).sendToTarget();
        }
    }

}
