/*
 * Gives TabBarView only the bar_call layout and its four tab ids in page order; the one-argument
 * constructor passes null attributes, as when the view is built in code.
 */
package pritero.co.tv.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import pritero.co.tv.R;

/**
 * Tab bar over the old call pager: recent calls, frequent contacts, all contacts, add contact, in
 * CallPagerAdapter's page order.
 */
public class BarCallView extends TabBarView {

	public BarCallView(Context context) {
		this(context, null);
	}

	public BarCallView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.bar_call, R.id.tv_barcall_near, R.id.tv_barcall_usually,
				R.id.tv_barcall_friend, R.id.tv_barcall_add);
	}
}
