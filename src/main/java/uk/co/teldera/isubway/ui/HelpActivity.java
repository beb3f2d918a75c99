/*
 * Shows a static help page, colouring its background from the current Theme and styling the title
 * bar with the shared title background, and offers a static menu entry for it.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import uk.co.teldera.newyorksub.R;

import unnamed.AppController;
import unnamed.MenuEntry;
import unnamed.Styles;
import unnamed.Theme;

public class HelpActivity extends MXBaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.help_activity_layout);
		
		final View v = findViewById(R.id.help_view);
		// Colours the root view at runtime from the current theme rather than from the layout.
		v.setBackgroundColor(Theme.current.getBackgroundColor());
		
		final TextView title = (TextView) findViewById(R.id.help_title);
		title.setBackgroundDrawable(Styles.getTitleBackground());
		title.setText(getString(R.string.help_title));
	}
	
	@Override
	protected final String getScreenName() {
		return "Help Screen";
	}
	
	/**
	 * Built from AppController's context, so no HelpActivity instance is needed.
	 */
	public static MenuEntry getMenuItems() {
		MenuEntry item = new MenuEntry();
		item.title = AppController.getInstance().context.getString(R.string.help_title);
		item.icon = AppController.getInstance().context.getResources().getDrawable(R.drawable.help);
		
		return item;
	}
	
}
