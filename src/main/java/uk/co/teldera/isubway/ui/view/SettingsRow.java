/*
 * Inflates a settings row layout into this RelativeLayout and fills its title, subtitle and
 * divider from the SettingsRow XML attributes, always hiding the arrow icon. The listener given to
 * setOnClickListener is kept in clickListener and is called from the key and touch dispatch
 * methods.
 */
package uk.co.teldera.isubway.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.teldera.newyorksub.R;

public class SettingsRow extends RelativeLayout {

	public final TextView subTitleView;
	public final View dividerView;
	public View.OnClickListener clickListener;

	public SettingsRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.settings_menu_row, this);

		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsRow, 0, 0);

		TextView titleView = findViewById(R.id.titleTextView);
		subTitleView = findViewById(R.id.subTitleTextView);
		ImageView iconView = findViewById(R.id.arrowIcon);
		dividerView = findViewById(R.id.dividerView);
		try {
			titleView.setText(a.getString(R.styleable.SettingsRow_rowTitle));
			subTitleView.setText(a.getString(R.styleable.SettingsRow_rowSubtitle));
			iconView.setVisibility(GONE);
			// The divider shows only when rowDivider is true and is hidden by default.
			dividerView.setVisibility(a.getBoolean(R.styleable.SettingsRow_rowDivider, false) ? VISIBLE : GONE);
		} finally {
			// Recycled in finally, so the attribute array is released even if setting a view
			// throws.
			a.recycle();
		}
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		// Fires on release of D-pad centre or Enter; the event still goes on to the base class.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				if (clickListener != null) {
					clickListener.onClick(this);
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}	
	
	@Override
	public final boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch release in the row calls the listener, including releases over child views,
		// before the event is passed on.
		if(ev.getAction() == MotionEvent.ACTION_UP) {
			if(clickListener != null) clickListener.onClick(this);
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		clickListener = l;
	}
	
	public void setSubTitleTextView(String string) {
		subTitleView.setText(string);
	}

	public void setDividerVisibility(int visibility) {
		dividerView.setVisibility(visibility);		
	}
}
