/*
 * Gives TabBarView only the bar_add layout and its two tab ids, frequent contacts first; the
 * one-argument constructor passes null attributes.
 */
package pritero.co.tv.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import pritero.co.tv.R;

/**
 * Tab bar over the old add-members dialog: frequent contacts, all contacts, in AddPagerAdapter's
 * page order.
 */
public class BarAddView extends TabBarView {

	public BarAddView(Context context) {
		this(context, null);
	}

	public BarAddView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.bar_add, R.id.tv_baradd_usually, R.id.tv_baradd_friend);
	}
}
