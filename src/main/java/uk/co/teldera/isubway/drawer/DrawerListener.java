package uk.co.teldera.isubway.drawer;

/**
 * Drawer click callbacks, called from view click handlers on the UI thread. location is the index
 * in the menu list.
 */
public interface DrawerListener {

	/**
	 * Callback for when a drawer item is clicked
	 * @param item
	 */
	public void onItemClick(JsonDrawerItem item, int location);

	/**
	 * Callback for when the user clicks the account item
	 */
	public void onAccountClick();
}
