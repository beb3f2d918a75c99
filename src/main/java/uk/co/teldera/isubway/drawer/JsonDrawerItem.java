package uk.co.teldera.isubway.drawer;

import org.json.JSONObject;

/**
 * Model for a drawer item. Extends {@link DrawerItem} with functionality for parsing data such as graphics from JSON
 * 
 *
 */
public class JsonDrawerItem extends DrawerItem {

	/**
	 * No setter in this class. While it is null, every lookup sees an empty object and falls back
	 * to the defaults.
	 */
	private JSONObject json;
	
	@Override
	public String getTitle() {
		if(getJson().has("title")) {
			return getJson().optString("title");
		}
		return super.getTitle();
	}

	private JSONObject getJson() {
		// Returns a new empty object on each call while json is null.
		return json != null ? json : new JSONObject();
	}
	
	/**
	 * Retrieves the overlay icon to display in the menu item (if specified)
	 */
	public String getIconUrl() {
		// optString returns "" when the key is missing, never null.
		return getJson().optString("iconURL");
	}

	public boolean hasAccessoryIcon() {
		String accessoryIcon = getAccessoryIconUrl();
		// Needs at least 5 characters starting with "http". A missing key gives "", which fails.
		if (accessoryIcon != null && accessoryIcon.length() >= 5 && accessoryIcon.startsWith("http")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasIconUrl() {
		String dynamicIcon = getIconUrl();
		// Same rule as hasAccessoryIcon: at least 5 characters starting with "http".
		if (dynamicIcon != null && dynamicIcon.length() >= 5 && dynamicIcon.startsWith("http")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Retrieves the overlay icon to display in an accessory icon section of the menu item (if specified)
	 */
	public String getAccessoryIconUrl() {
		return getJson().optString("accessoryIconURL");
	}
}
