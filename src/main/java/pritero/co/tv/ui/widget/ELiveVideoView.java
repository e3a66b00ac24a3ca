/*
 * A SurfaceView that plays one URI through a single MediaPlayer, scaled to fit the screen with its
 * aspect ratio kept. Player creation, preparation and release run as messages on myHandler, so
 * they happen one at a time on the looper the view was built on. setVideoURI posts INIT_PLAYER,
 * which releases any old player and posts START_PLAY_VIDEO; that creates the player, sets the
 * source and prepares it asynchronously, and onPrepared applies the fitted size, the saved seek
 * and starts playback. runState and mLockObject are shared by the handler steps and the player
 * listeners, and the first playback error retries while a second one gives up.
 */
package pritero.co.tv.ui.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.logUtil;
import pritero.co.tv.manage.HandlerManage;

public class ELiveVideoView extends SurfaceView {
	private final String		TAG					= this.getClass().getSimpleName();
	private Uri					mUri;
	/**
	 * Position in milliseconds reapplied after each prepare, so a retry resumes where the last
	 * seek left off; setVideoURI resets it to 0.
	 */
	private int					mSeekPos;
	/**
	 * Fitted size from onVideoSizeChanged; while either is 0, onMeasure keeps the default
	 * measurement and onPrepared skips setFixedSize.
	 */
	private int					mSurfaceWidth;
	private int					mSurfaceHeight;
	/**
	 * Gates every public player call, since duration, position, seek, start and pause need a
	 * prepared player.
	 */
	private boolean				mIsPrepared;
	private SurfaceHolder		mSurfaceHolder		= null;
	private MediaPlayer			mMediaPlayer		= null;

	private static final int	START_PLAY_VIDEO	= 10001;
	private static final int	STOP_PLAY_VIDEO		= 10002;
	private static final int	UPDATA_PLAY_INFO	= 10003;
	private static final int	INIT_PLAYER			= 10000;
	/**
	 * Static, so errors are counted across all instances; setVideoURI resets it.
	 */
	private static int 			errorCount			= 0;
	private static Object		mLockObject			= new Object();
	private OnStartListener		startListener;
	private OnCompletionListener mCompletionListener;
	private OnInfoListener		mInfoListener;
	/*
	 * 0---空闲
	 * 1---正在停止播放
	 * 2---正在重新初始化
	 */
	private int					runState;

	private Handler				myHandler			= new Handler(new Handler.Callback() {

														@Override
														public boolean handleMessage(Message msg) {
															switch (msg.what) {
															case INIT_PLAYER:
																logUtil.d_3(TAG, " StartThread");
																// A nonzero runState makes onPrepared ignore the
																// preparation and stops onError from posting another
																// INIT_PLAYER while the old player is torn down.
																runState = 2;
																synchronized (mLockObject) {
																	if (mMediaPlayer != null) {
																		logUtil.d_3(TAG, "StartThread  release player");
																		mIsPrepared = false;
																		try {
																			mMediaPlayer.reset();
																			mMediaPlayer.release();
																			mMediaPlayer = null;
																		} catch (Exception e) {
																			e.printStackTrace();
																		}

																	}
																	// Posted rather than run inline, so creation happens
																	// in a later message, after runState is back to 0.
																	myHandler.sendEmptyMessage(START_PLAY_VIDEO);
																}
																runState = 0;
																break;

															case START_PLAY_VIDEO:
																logUtil.d_3(TAG, " MyVideoHandler->START_PLAY_VIDEO");
																try {
																	synchronized (mLockObject) {
																		// An existing player is reused; the listeners are
																		// read only here, so setCompletionListener and
																		// setOnInfoListener must be called before this step
																		// to reach the player.
																		if (mMediaPlayer == null) {
																			mMediaPlayer = new MediaPlayer();
																			mMediaPlayer.setOnPreparedListener(mPreparedListener);
																			mMediaPlayer.setOnCompletionListener(mCompletionListener);
																			mMediaPlayer.setOnErrorListener(mMediaPlayerErrorListener);
																			mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangeListener);
																			// mSurfaceHolder is null until surfaceCreated; the
																			// surface callback binds the display later in that
																			// case.
																			mMediaPlayer.setDisplay(mSurfaceHolder);
																			mMediaPlayer.setOnInfoListener(mInfoListener);
																			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
																			mMediaPlayer.setScreenOnWhilePlaying(true);
																		}
																		mMediaPlayer.setDataSource(mContext, mUri);	
																		mMediaPlayer.prepareAsync();
																	}
																} catch (Exception ex) {
																	// Any failure in setup, setDataSource or
																	// prepareAsync releases the player through
																	// STOP_PLAY_VIDEO.
																	myHandler.sendEmptyMessage(STOP_PLAY_VIDEO);
																}
																break;

															case STOP_PLAY_VIDEO:// 释放播放器
																
																synchronized (mLockObject) {
																	runState = 1;
																	if (mMediaPlayer != null) {
																		logUtil.d_3(TAG, " release player");
																		mIsPrepared = false;
																		try {
																			mMediaPlayer.stop();
																			mMediaPlayer.reset();
																			mMediaPlayer.release();
																			mMediaPlayer = null;
																		} catch (Exception e) {
																			e.printStackTrace();
																		}

																	}
																}
																runState = 0;
																break;
															case UPDATA_PLAY_INFO:// 更新进度
																// Re-posts itself every 1000 ms with no other work;
																// stopPlayback clears it along with all other
																// pending messages.
																myHandler.sendEmptyMessageDelayed(UPDATA_PLAY_INFO, 1000);
																break;
															default:
																break;
															}
															// Returning false also lets the Handler's own
															// handleMessage run, which does nothing by default.
															return false;
														}
													});

	MediaPlayer.OnPreparedListener mPreparedListener = new OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			if(runState == 0)
				{
					synchronized (mLockObject) {
						logUtil.d_3(TAG, " mPreparedListener onPrepared");
						mIsPrepared = true;
						if (mSurfaceWidth != 0 && mSurfaceHeight != 0) {
							logUtil.d_3(TAG, " mPreparedListener mSurfaceWidth: " + mSurfaceWidth + "mSurfaceHeight:" + mSurfaceHeight);
							getHolder().setFixedSize(mSurfaceWidth, mSurfaceHeight);
						}
						// Seek goes before start so playback begins at the saved position.
						if (mSeekPos != 0) {
							mMediaPlayer.seekTo(mSeekPos);
						}
						start();
					}
				}
			
		}
	};

	private OnErrorListener mMediaPlayerErrorListener = new OnErrorListener() {
		public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
			String errLog = "url=" + mUri.toString() + "\nerror1=" + framework_err + "\nerror2=" + impl_err;
			logUtil.d_3(TAG, " mMediaPlayerErrorListener :" + errLog);
			errorCount ++;
			// The first error (count 1) rebuilds the player, replacing any pending INIT_PLAYER so
			// only one runs; the second and later errors show a toast and send message 20010 to
			// the handler HandlerManage holds for videoActivity.
			if(errorCount > 1){
				Toast.makeText(mContext, "获取视频源失败,请重试!", Toast.LENGTH_LONG).show();
				Handler han =HandlerManage.getInstance().getHandler(HandlerManage.updateType.videoActivity);
				if(han!=null)
					han.sendEmptyMessage(20010);
			}else{
				if(runState  == 0 ){
					myHandler.removeMessages(INIT_PLAYER);
					myHandler.sendEmptyMessage(INIT_PLAYER);
				}
			}
			// Returning true marks the error as handled, so MediaPlayer does not follow it with a
			// completion callback.
			return true;
		}
	};
	private OnVideoSizeChangedListener mSizeChangeListener = new OnVideoSizeChangedListener() {

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			try {
				int videoWidth = mp.getVideoWidth();
				int videoHeight = mp.getVideoHeight();
				DisplayMetrics dm = MyApplication.getInstance().getResources().getDisplayMetrics();
				int screenWidth = dm.widthPixels;
				int screenHeight = dm.heightPixels;
				if (videoHeight > 0 && videoWidth > 0) {
					float scaleWidth = (float) screenWidth / videoWidth;
					float scaleheight = (float) screenHeight / videoHeight;
					// The smaller ratio makes both sides fit, e.g. a 1920x1080 screen and a
					// 640x480 video give 3.0 and 2.25, so 2.25 and a 1440x1080 picture.
					float scale = scaleWidth > scaleheight ? scaleheight : scaleWidth;
					// 按比例缩放以适配屏幕
					int tempWidth = (int) (videoWidth * scale);
					int tempHeight = (int) (videoHeight * scale);
					setVideoScale(tempWidth, tempHeight);
					// Requests a new layout so onMeasure applies the stored size.
					requestLayout();// 重新布局
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public ELiveVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Used for the player's data source and for the error toast.
	 */
	private Context			mContext;

	public ELiveVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		initVideoView();
	}

	SurfaceHolder.Callback	mSHCallback	= new SurfaceHolder.Callback() {

											@Override
											public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
												logUtil.d_3(TAG, "mSHCallback surfaceChanged");
												// Rebinding on each surface change keeps an existing
												// player drawing to the current surface.
												mSurfaceHolder = holder;
												if (mMediaPlayer != null) {
													mMediaPlayer.setDisplay(mSurfaceHolder);
												}
											}

											@Override
											public void surfaceCreated(SurfaceHolder holder) {
												logUtil.d_3(TAG, "mSHCallback surfaceCreated");
												mSurfaceHolder = holder;
												if (mMediaPlayer != null) {
													mMediaPlayer.setDisplay(mSurfaceHolder);
												}

											}

											@Override
											public void surfaceDestroyed(SurfaceHolder holder) {
												logUtil.d_3(TAG, "mSHCallback surfaceDestroyed");
												// The player is not detached here; a player created
												// while this is null gets a null display until the
												// next surfaceCreated.
												mSurfaceHolder = null;
											}
										};

	private void initVideoView() {
		logUtil.d_3(TAG, " = initVideoView");
		getHolder().addCallback(mSHCallback);
		// Push buffers are needed for video playback on old Android versions; newer versions
		// ignore this setting.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mSurfaceWidth != 0 && mSurfaceHeight != 0) {
			setMeasuredDimension(mSurfaceWidth, mSurfaceHeight);
		}
	}

	/**
	 * Only stores the size; callers must request a layout for onMeasure to use it.
	 */
	public void setVideoScale(int width, int height) {
		this.mSurfaceHeight = height;
		this.mSurfaceWidth = width;
	}

	public void setVideoURI(Uri uri) {
		logUtil.d_3(TAG, " setVideoURI->uri = " + uri.toString());
		mUri = uri;
		mSeekPos = 0;
		errorCount = 0;
		// Resetting errorCount gives each new URI one fresh retry before the error toast.
		myHandler.sendEmptyMessage(INIT_PLAYER);
		invalidate();
	}

	public void stopPlayback() {
		logUtil.d_3(TAG, " stopPlay");
		// Dropping every pending message first keeps a queued INIT_PLAYER, START_PLAY_VIDEO or
		// UPDATA_PLAY_INFO from running after the stop.
		myHandler.removeCallbacksAndMessages(null);
		myHandler.sendEmptyMessage(STOP_PLAY_VIDEO);
	}

	/**
	 * Returns 0 until the player is prepared.
	 */
	public long getDuration() {
		long tempduration = 0;
		if (mMediaPlayer != null && mIsPrepared) {
			tempduration = mMediaPlayer.getDuration();
		}
		return tempduration;
	}

	public int getCurrentPosition() {
		int currentPosition = 0;
		if (mMediaPlayer != null && mIsPrepared) {
			currentPosition = mMediaPlayer.getCurrentPosition();
		}
		return currentPosition;
	}

	/**
	 * Returns false and records nothing when there is no prepared player.
	 */
	public Boolean seekTo(int position) {
		if (mMediaPlayer != null && mIsPrepared) {
			mMediaPlayer.seekTo(position);
			mSeekPos = position;
			return true;
		}
		return false;
	}

	/**
	 * startListener is told of every start that runs, including the automatic one from onPrepared.
	 */
	public void start() {
		if (mMediaPlayer != null && mIsPrepared) {
			mMediaPlayer.start();
			if(startListener != null)
				startListener.onStart();
		}
	}

	public void pause() {
		if (mMediaPlayer != null && mIsPrepared) {
			mMediaPlayer.pause();
		}
	}

	public boolean isPlaying() {
		if (mMediaPlayer != null && mIsPrepared) {
			return mMediaPlayer.isPlaying();
		}
		return false;
	}

	public void setStartListener(OnStartListener startListener) {
		this.startListener = startListener;
	}
	
	public interface OnStartListener{
		public void onStart();
	}

	public void setCompletionListener(OnCompletionListener mCompletionListener) {
		this.mCompletionListener = mCompletionListener;
	}
	
	public void setOnInfoListener(OnInfoListener mInfoListener) {
		this.mInfoListener = mInfoListener;
	}
}
