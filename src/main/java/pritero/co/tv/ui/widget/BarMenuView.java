/*
 * A TV side menu bar that inflates its text items, tracks which one is selected and reports focus
 * moves to a listener. Focus changes on the items drive everything. Gaining focus selects an item
 * and fires the listener. Losing focus starts a 200 ms Handler timer, and if focus then comes back
 * from outside the bar it is sent to the last selected item rather than the one the focus search
 * picked. rfereshUI adds or removes the emall item from the list, so list indices can shift after
 * it runs.
 */
package pritero.co.tv.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.httpApi.response.UIMangerResult;
import pritero.co.tv.R;
import pritero.co.tv.manage.ServiceSrcManage;

public class BarMenuView extends RelativeLayout {

	private String TAG = getClass().getSimpleName();

	private Context mContext;

	/**
	 * 当前焦点View 集合元素序号
	 * */
	private int selectPos;

	/**
	 * 	焦点控件集合
	 * */
	private List<TextView> tvMenubarList;
	/**
	 * Set only through setItemSelectListener; while it is null, focus moves still update selectPos
	 * but never lock keys.
	 */
	private OnItemSelectListener onItemSelectListener;

	// 最大动画
	private Animation animationMax;

	/**
	 * Set by the LOSE_FOCUS message when no item regains focus within 200 ms of losing it, meaning
	 * focus left the bar; the next gain clears it.
	 */
	private boolean isLoseFocus = false;
	private final int LOSE_FOCUS = 10000;
	private final int FORCE_FOCUS = 10001;
	// 强制焦点回滚
	private boolean isForceFocus = false;
	private ImageView iv_menu_file_point;

	public BarMenuView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BarMenuView(Context context) {
		super(context);

		mContext = context;
		tvMenubarList = new ArrayList<TextView>();
		initView();
	}

	public BarMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;
		tvMenubarList = new ArrayList<TextView>();
		initView();
	}
	
	/**
	 * Run once per instance: each call inflates another layout child and appends the items to
	 * tvMenubarList again.
	 */
	public void initView() {

		// -1 means nothing is selected yet, so the first focused item always counts as a change
		// and is reported.
		selectPos = -1;

		animationMax = AnimationUtils
				.loadAnimation(mContext, R.anim.menubar_item_zoom);
		animationMax.setFillAfter(true); // 不需要复位

		LayoutInflater infalter = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = infalter.inflate(R.layout.bar_menu_main2, null);

		iv_menu_file_point = (ImageView) view.findViewById(R.id.iv_menu_file_point);		
		
		this.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// List order is the index passed to onItemSelect, e.g. home is 0 and setting is 5 while
		// emall is in the list.
		tvMenubarList.add((TextView) view.findViewById(R.id.tv_menubar_home));
		tvMenubarList.add((TextView) view.findViewById(R.id.tv_menubar_avcall));
		tvMenubarList.add((TextView) view.findViewById(R.id.tv_menubar_contact));
		tvMenubarList.add((TextView) view.findViewById(R.id.tv_menubar_file));
		tvMenubarList.add((TextView) view.findViewById(R.id.tv_menubar_emall));
		tvMenubarList.add((TextView) view.findViewById(R.id.tv_menubar_setting));

		for(int i=0; i<tvMenubarList.size(); i++) {
			tvMenubarList.get(i).setOnFocusChangeListener(tvFocusListener);
			// While isForceFocus is set, item key events are consumed, so D-pad presses cannot
			// move focus again until the 200 ms lock ends.
			tvMenubarList.get(i).setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (isForceFocus)
						// 消耗按键事件
						return true;
					return false;
				}
			});
		}
	}

	public void rfereshUI() {
		TextView tv_menubar_emall = (TextView) findViewById(R.id.tv_menubar_emall);
		UIMangerResult uiMangerResult = ServiceSrcManage.getInstance().getUiMangerResult();
		// selectPos follows the selected item when the emall item comes or goes before it. When the
		// selected emall item itself goes, selectPos stays, as the pager stays on that index.
		TextView selected = selectPos >= 0 && selectPos < tvMenubarList.size() ? tvMenubarList.get(selectPos) : null;
		// Emall goes back in at index 4, between file and setting, as initView placed it; this
		// needs at least four other items in the list.
		if (uiMangerResult != null
				&& uiMangerResult.getEmall() != null) {
			if(tv_menubar_emall.getVisibility() != VISIBLE)
				tv_menubar_emall.setVisibility(VISIBLE);

			// 如果menubar中没有找到emall，添加边栏中
			if(!tvMenubarList.contains(tv_menubar_emall))
				tvMenubarList.add(4, tv_menubar_emall);
		} else {
			if(tv_menubar_emall.getVisibility() == VISIBLE)
				tv_menubar_emall.setVisibility(GONE);

			// 如果menubar中找到emall，删除边栏中的emall
			if(tvMenubarList.contains(tv_menubar_emall))
				tvMenubarList.remove(tv_menubar_emall);
		}
		if (selected != null && tvMenubarList.contains(selected))
			selectPos = tvMenubarList.indexOf(selected);
	}

	public void initFocus() {
		tvMenubarList.get(0).requestFocus();
	}

	private void SelectRequestFocus(int pos) {
		if (pos < tvMenubarList.size()) {
			for (int i = 0; i < tvMenubarList.size(); i++) {
				if (i != pos) {
					tvMenubarList.get(i).clearAnimation();
				}
			}
			// Zoom is cleared on the other items first; the focus request then re-enters
			// tvFocusListener, which, with isLoseFocus already cleared, takes the normal path and
			// zooms this item.
			TextView tv = tvMenubarList.get(pos);
			if (tv != null) {
				tv.requestFocus();
			}
		}
	}

	private OnFocusChangeListener tvFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			int pos = tvMenubarList.indexOf(v);
			if (hasFocus) { //获取焦点
				// Clearing selected on every gain leaves at most one item marked, namely the one
				// focus left from while focus is outside the bar.
				for(int i = 0; i < tvMenubarList.size(); i++) {
					tvMenubarList.get(i).setSelected(false);
				}
				// Focus came back from outside the bar, so it is redirected to the remembered item
				// and this item's pos is ignored; the redirect re-enters this listener.
				if (isLoseFocus) {
					isLoseFocus = false;
					SelectRequestFocus(selectPos);
				} else {
					for(int i = 0; i < tvMenubarList.size(); i++) {
						tvMenubarList.get(i).clearAnimation();
					}
					if (selectPos != pos) {
						if (pos != -1) {
							selectPos = pos;
							if (onItemSelectListener != null) {
								onItemSelectListener.onItemSelect(selectPos);
								// Keys are locked for 200 ms after each reported change; removing
								// the pending message first makes a new change restart the window
								// instead of an earlier message ending it early.
								isForceFocus = true;
								myHandler.removeMessages(FORCE_FOCUS);
								myHandler.sendEmptyMessageDelayed(FORCE_FOCUS, 200);
							}
						}
					}
					v.startAnimation(animationMax);
				}
				// Cancels the pending loss mark: when focus moves between two items the loss and
				// gain arrive back to back, so the 200 ms timer never fires.
				myHandler.removeMessages(LOSE_FOCUS);

			} else { // 失去焦点
				// The item focus left keeps its selected state while focus is elsewhere.
				v.setSelected(true);
				myHandler.sendEmptyMessageDelayed(LOSE_FOCUS, 200);
			}
		}
	};

	/**
	 * The Handler binds to the looper of the thread that builds the view, so both flags change on
	 * that thread.
	 */
	private Handler myHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what){
				case LOSE_FOCUS:
					isLoseFocus = true;
					break;
				case FORCE_FOCUS:
					isForceFocus = false;
					break;
			}
			return false;
		}
	});


	/**
	 * A null listener is ignored, so once set a listener cannot be cleared through here.
	 */
	public void setItemSelectListener(OnItemSelectListener listener) {
		if(listener != null) {
			this.onItemSelectListener = listener;
		}
	}
	
	public interface OnItemSelectListener {

		void onItemSelect(int pos);
	}


	/**
	 * Shows or hides the dot image from the inflated layout.
	 */
	public void setNewFilePointState(boolean show){
		iv_menu_file_point.setVisibility(show?View.VISIBLE:View.GONE);
	}
}
