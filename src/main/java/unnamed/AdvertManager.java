package unnamed;

import java.util.HashMap;

/**
 * The old campaign advert's holder: the advert's data (its image file and roll time). Nothing in
 * the tree supplies a campaign advert, so it holds none and the advert screen closes at once.
 */
public class AdvertManager {
	private static AdvertManager instance;
	private HashMap<String, String> advertData;

	public static AdvertManager getInstance() {
		if (instance == null) {
			instance = new AdvertManager();
		}
		return instance;
	}

	public boolean hasAdvert() {
		return advertData != null;
	}

	public HashMap<String, String> getAdvertData() {
		return advertData;
	}
}
