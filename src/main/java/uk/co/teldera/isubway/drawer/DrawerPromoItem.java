package uk.co.teldera.isubway.drawer;

import uk.co.teldera.isubway.utils.Utils;

/**
 * Promotional entry that carries either a condition or a url.
 */
public class DrawerPromoItem extends DrawerItem {

	// Url associated with the drawer menu item
	// Only used if condition is not specified
	private String url;

	// Condition associated with this menu item
	private String condition;
	
	// Optional subtitle
	private String subtitle;
	
	public DrawerPromoItem() {}

	/**
	 * Retrieves the menu item display label
	 * @return
	 */
	public String getLabel() {
		// Reads the raw title field rather than getTitle.
		return title;
	}

	/**
	 * Sets the url associated with this menu item. Ignored when a condition is set
	 * @param url
	 */
	public void setUrl(String url) {
		
		// Order matters: a url set after a non-empty condition is dropped, but setting the
		// condition later does not clear an earlier url.
		if (Utils.hasValue(condition)) {
			return;
		}
		
		this.url = url;
	}

	/**
	 * Retrieves the url associated with this menu item
	 * @return
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets the condition for this menu item
	 * @param condition
	 */
	public void setCondition(String condition) {
		this.condition = condition;
	}

	/**
	 * Retrieves the condition for this menu item
	 * @return
	 */
	public String getCondition() {
		return condition;
	}

    public void setSubtitle(String subtitle){
	    this.subtitle=subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
