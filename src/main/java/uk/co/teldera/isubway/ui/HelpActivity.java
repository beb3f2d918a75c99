package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import unnamed.AppController;
import unnamed.DrawableIds;
import unnamed.LayoutIds;
import unnamed.MenuEntry;
import unnamed.StringIds;
import unnamed.Styles;
import unnamed.Theme;
import unnamed.ViewIds;

/**
 * Help screen whose text comes from the layout. The title uses the shared title style.
 */
public class HelpActivity extends MXBaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutIds.help_activity_layout);
		
		final View v = findViewById(ViewIds.help_view);
		v.setBackgroundColor(Theme.background.getColor());
		
		final TextView title = (TextView) findViewById(ViewIds.help_title);
		title.setBackgroundDrawable(Styles.getTitleBackground());
		title.setText(getString(StringIds.help_title));
	}
	
	@Override
	protected final String getScreenName() {
		return "Help Screen";
	}
	
	/**
	 * Static so a menu can build this entry without an instance. Resources come from
	 * AppController's context.
	 */
	public static MenuEntry getMenuItems() {
		MenuEntry item = new MenuEntry();
		item.title = AppController.getInstance().context.getString(StringIds.help_title);
		item.icon = AppController.getInstance().context.getResources().getDrawable(DrawableIds.help);
		
		return item;
	}
	
}
