package pritero.co.tv.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pritero.co.tv.R;

/**
 * Tab bar over the old call pager: recent calls, frequent contacts, all contacts, add contact, in
 * CallPagerAdapter's page order. A tab that gains focus becomes the selection and is reported.
 */
public class BarCallView extends RelativeLayout {

	private int selectPos;
	private List<TextView> tvTabList;
	private OnItemSelectListener onItemSelectListener;

	public BarCallView(Context context) {
		this(context, null);
	}

	public BarCallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		selectPos = 0;
		tvTabList = new ArrayList<TextView>();
		View view = LayoutInflater.from(context).inflate(R.layout.bar_call, this, true);
		tvTabList.add((TextView) view.findViewById(R.id.tv_barcall_near));
		tvTabList.add((TextView) view.findViewById(R.id.tv_barcall_usually));
		tvTabList.add((TextView) view.findViewById(R.id.tv_barcall_friend));
		tvTabList.add((TextView) view.findViewById(R.id.tv_barcall_add));
		for (int i = 0; i < tvTabList.size(); i++) {
			tvTabList.get(i).setOnFocusChangeListener(tabFocusListener);
		}
	}

	private OnFocusChangeListener tabFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			int pos = tvTabList.indexOf(v);
			if (hasFocus) {
				for (int i = 0; i < tvTabList.size(); i++) {
					tvTabList.get(i).setSelected(false);
				}
				if (pos != selectPos) {
					selectPos = pos;
					if (onItemSelectListener != null) {
						onItemSelectListener.onItemSelect(selectPos);
					}
				}
			} else if (pos == selectPos) {
				// The selected tab stays marked while focus is in the page below.
				v.setSelected(true);
			}
		}
	};

	/** Gives focus to the tab at pos; out-of-range positions are ignored. */
	public void initFocus(int pos) {
		if (pos >= 0 && pos < tvTabList.size()) {
			tvTabList.get(pos).requestFocus();
		}
	}

	public int getSelect() {
		return selectPos;
	}

	public void setItemSelectListener(OnItemSelectListener listener) {
		this.onItemSelectListener = listener;
	}

	public interface OnItemSelectListener {

		void onItemSelect(int pos);
	}
}
