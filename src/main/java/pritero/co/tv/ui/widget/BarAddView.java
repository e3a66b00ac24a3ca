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
 * Tab bar over the old add-members dialog: frequent contacts, all contacts, in AddPagerAdapter's
 * page order. A tab that gains focus becomes the selection and is reported.
 */
public class BarAddView extends RelativeLayout {

	private int selectPos;
	private List<TextView> tvTabList;
	private OnItemSelectListener onItemSelectListener;

	public BarAddView(Context context) {
		this(context, null);
	}

	public BarAddView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		selectPos = 0;
		tvTabList = new ArrayList<TextView>();
		View view = LayoutInflater.from(context).inflate(R.layout.bar_add, this, true);
		tvTabList.add((TextView) view.findViewById(R.id.tv_baradd_usually));
		tvTabList.add((TextView) view.findViewById(R.id.tv_baradd_friend));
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

	public void setItemSelectListener(OnItemSelectListener listener) {
		this.onItemSelectListener = listener;
	}

	public interface OnItemSelectListener {

		void onItemSelect(int pos);
	}
}
