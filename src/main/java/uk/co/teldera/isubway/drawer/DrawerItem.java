/*
 * Holds one drawer entry's id, title, icon resource and selection flag, which the drawer layout
 * fills from a menu resource and reads when rendering rows.
 */
package uk.co.teldera.isubway.drawer;

public class DrawerItem {

	private int id;
	/**
	 * Package-private so DrawerPromoItem can read it directly; JsonDrawerItem's getTitle falls
	 * back to it when its JSON lacks a title.
	 */
	String title;
	private int iconRes;
	private boolean enabled = true;
	private boolean selected = false;

	DrawerItem() {}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
	
	public void setTitle(String string) {
		this.title = string;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setIconRes(int icon) {
		this.iconRes = icon;
	}
	
	public int getIconRes() {
		return iconRes;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setSelected(boolean value) {
		this.selected = value;
	}
	
	public boolean isSelected() {
		return selected;
	}
}
