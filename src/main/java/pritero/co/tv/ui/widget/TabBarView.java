/*
 * Builds the tab list from the ids a subclass passes, in that order, and attaches one shared focus
 * listener to every tab. The listener keeps selectPos and the tabs' selected marks in step with
 * focus and reports each change of position.
 */
package pritero.co.tv.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tabs in the page order of the pager below it (BarAddView, BarCallView). A tab that
 * gains focus becomes the selection and is reported.
 */
public abstract class TabBarView extends RelativeLayout {

	private int selectPos;
	private List<TextView> tvTabList;
	private OnItemSelectListener onItemSelectListener;

	/**
	 * Each id must name a TextView in the inflated layout. tabFocusListener is a field
	 * initializer, which Java runs before this constructor body, so it is already set when the
	 * loop attaches it.
	 */
	protected TabBarView(Context context, AttributeSet attrs, int layout, int... tabIds) {
		super(context, attrs);
		selectPos = 0;
		tvTabList = new ArrayList<TextView>();
		View view = LayoutInflater.from(context).inflate(layout, this, true);
		for (int id : tabIds) {
			TextView tab = (TextView) view.findViewById(id);
			tab.setOnFocusChangeListener(tabFocusListener);
			tvTabList.add(tab);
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
				// selectPos starts at 0, so the first focus on tab 0 is not reported; moving from
				// tab 0 to tab 2 clears every selected mark, sets selectPos to 2 and reports 2. A
				// focused tab is left unmarked, and only the selected tab is marked again when it
				// loses focus.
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
