package uk.co.teldera.isubway.drawer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

import uk.co.teldera.isubway.model.AccountManager;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * Navigation drawer built from an XML menu resource, plus an account section and a promotional
 * section. In demo mode it listens for account changes and re-renders.
 */
public class MXDrawerLayout extends LinearLayout implements AccountManager.AccountListener {

	private LinearLayout melvovioContainer;
	private ImageView melvovioLogo;
	private LinearLayout menuContainer;


	private View dividerView;

	private DrawerListener itemClickListener;
	private ArrayList<JsonDrawerItem> items;
	/**
	 * While true, every menu item renders deselected and the account button is highlighted.
	 * Selecting a menu item clears it.
	 */
	private boolean userSelected = false;

	/**
	 * Nothing in this class adds to this list, so the promotional section stays hidden.
	 */
	private ArrayList<DrawerPromoItem> promoItems = new ArrayList<DrawerPromoItem>();

	/**
	 * Constructor
	 * @param context The current application context
	 * @param attrs Any custom attributes defined in XML
	 */
	public MXDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Initiates the view
	 */
	private void init() {
		// Skipped in the layout editor preview, so no child views or account listener exist there.
		if (!isInEditMode()) {
			// Inflate the view
			inflateLayout();

			// Bind UI
			bindViews();

			// Reset the promotional section
			showPromotionalMenu();
		}
	}
	/**
	 * Clears the promotional section and refreshes its visibility
	 */
	private void showPromotionalMenu() {

		Logger.d("MXDrawerLayout", "showPromotionalSideMenu");

		// Remove existing promotional items
		promoItems.clear();

		// Clear first, then hide, so an emptied section is never left visible.
		rebuildMenu();
	}

	/**
	 * Clears the promotional section and updates the section visibility
	 */
	private void rebuildMenu() {

		// Clear existing menu items
		clearMenuContainer();

		refreshSectionVisibility();
	}

	/**
	 * Re-renders the menu items
	 */
	private void getUnlockFeaturesTagData() {

		// Renders the whole menu again. items must already be loaded.
		renderItems();
	}


	/**
	 * Re-renders the menu items
	 */
	private void getTravelGuidesTagData() {

		// Renders the whole menu again. items must already be loaded.
		renderItems();
	}

	/**
	 * Shows or hides the melvovio section
	 */
	private void updateSectionVisibility(){

		refreshSectionVisibility();
	}

	/**
	 * Conditionally hides the melvovio section
	 */
	private void refreshSectionVisibility() {

		// Display melvovio section visibility if we've got promo items
		if (promoItems.size() > 0) {
			// The promo container, logo and divider are shown or hidden together.
			melvovioContainer.setVisibility(View.VISIBLE);
			melvovioLogo.setVisibility(View.VISIBLE);
			dividerView.setVisibility(View.VISIBLE);
		} else {
			melvovioContainer.setVisibility(View.GONE);
			melvovioLogo.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates the custom layout
	 */
	private void inflateLayout() {
		// attachToRoot is true, so the inflated children become direct children of this layout.
		LayoutInflater.from(getContext()).inflate(R.layout.mxdrawer_menu, this, true);
	}

	/**
	 * Caches references to UI items
	 */
	private void bindViews() {

		// Get views
		menuContainer = (LinearLayout) findViewById(R.id.menu_drawer_main);
		// These fields must be bound before updateSectionVisibility runs, because it uses them
		// without null checks.
		dividerView = findViewById(R.id.drawer_divider_melvovio_apps_seciton);
		melvovioLogo = (ImageView) findViewById(R.id.melvovio_drawer_logo);
		melvovioContainer = (LinearLayout) findViewById(R.id.menu_drawer_melvovio);

		// Initialise the visibility of sections
		updateSectionVisibility();

		bindAccountSection();

		if(AccountManager.isDemo)
			AccountManager.getInstance().addListener(this);
	}

	/**
	 * Marks the user as having selected a menu item. Ensures that they become deselected
	 */
	public void markUserSelected() {
		userSelected = true;
	}

	/**
	 * Binds the account/my stuff section at the bottom of the nav menu
	 */
	private void bindAccountSection() {

		// The image pane and the user account box are shown alternately, never together.
		View imagePane = findViewById(R.id.drawer_image_pane);

		// Check to see if the signin/account button should be hidden
		if (AccountManager.isDemo) {

			// Handle 'red dot' display
			View redDot = findViewById(R.id.red_dot_badge);
			// The red dot stays until the account screen has been viewed once.
			if (AccountManager.hasViewedAccountScreen()) {
				redDot.setVisibility(View.GONE);
			} else {
				redDot.setVisibility(View.VISIBLE);
			}

			// Hide image pane
			imagePane.setVisibility(View.GONE);

			// Show the user section
			final View userContainer = findViewById(R.id.user_account_container);
			userContainer.setVisibility(View.VISIBLE);

			// Show the signin/manage prompt button
			RelativeLayout userButton = (RelativeLayout) findViewById(R.id.user_account_button);
			userButton.setVisibility(View.VISIBLE);
			// itemClickListener must be set before this button can be clicked, because it is not
			// null-checked here.
			userButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Makes every menu item render deselected while the account button shows as
					// selected.
					userSelected = true;
					itemClickListener.onAccountClick();
					renderItems();
				}
			});

			// Set user section text/icons
			TextView title = (TextView) userButton.findViewById(R.id.title);
			ImageView iconView = (ImageView) userButton.findViewById(R.id.icon);
			// Colours reflect userSelected at bind time. renderItems rebinds this section, so the
			// colours follow selection changes.
			title.setTextColor(ContextCompat.getColor(getContext(), textColor(userSelected)));
			iconView.setImageDrawable(Utils.getTintedDrawable(R.drawable.user_login, iconColor(userSelected)));

			// Populate user details if signed in
			if (AccountManager.getInstance().isSignedIn()) {

				// Show the account box
				findViewById(R.id.user_account_container).setVisibility(View.VISIBLE);

				// Set user info
				TextView name = (TextView) findViewById(R.id.user_account_name);
				TextView email = (TextView) findViewById(R.id.user_account_email);
				final ImageView avatar = (ImageView) findViewById(R.id.user_account_avatar);

				// Get profile image
				String photoUrl = AccountManager.getInstance().getPhotoUrl();

				// Set text values
				name.setText(AccountManager.getInstance().getDisplayName());
				email.setText(AccountManager.getInstance().getEmail());

				// Set profile image
				if (photoUrl != null && photoUrl.length() > 0) {
					// Load user picture
					if (getContext() != null) {
						// Glide can throw when the context's activity is already destroyed. The
						// exception is caught so the rest of the section still binds.
						try {
							RequestOptions optionsCentreCrop = new RequestOptions().centerCrop();
							Glide.with(getContext())
								.asBitmap()
								.load(photoUrl)
								.apply(optionsCentreCrop)
								.into(new BitmapImageViewTarget(avatar) {

									@Override
									protected void setResource(Bitmap resource) {
										// Wraps the loaded bitmap in a rounded drawable before
										// showing it as the avatar.
										if (resource!=null) {
											RoundedBitmapDrawable circularCrop = RoundedBitmapDrawableFactory.create(getResources(), resource);
											circularCrop.setCircular(true);
											avatar.setImageDrawable(circularCrop);
										}
									}
								});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} else {
					// Set local avatar
					avatar.setImageBitmap(AccountManager.getInstance().createAvatar(64));
				}

				// Set profile text
				title.setText(R.string.menu_profile);
			} else {
				// Set profile text
				imagePane.setVisibility(View.VISIBLE);
				// Signed out in demo mode: the image pane is shown instead of the account box.
				findViewById(R.id.user_account_container).setVisibility(View.GONE);
				title.setText(R.string.menu_profile);
			}

		} else {
			// Hide signin/account button
			imagePane.setVisibility(View.VISIBLE);
			// Outside demo mode all account UI is hidden.
			findViewById(R.id.user_account_container).setVisibility(View.GONE);
			findViewById(R.id.user_account_button).setVisibility(View.GONE);
			findViewById(R.id.drawer_divider_user).setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the listener for drawer item clicks
	 * @param clickListener The listener implementation
	 */
	public void setOnDrawerItemClickListener(DrawerListener clickListener) {
		itemClickListener = clickListener;
	}

	/**
	 * Populates the navigation drawer
	 * @param menuRes Menu resource
	 * @param defaultItem Defaulted item. Set to -1 for none
	 */
	public void loadMenu(int menuRes, int defaultItem) {

	    // Load menu resource
		loadMenuResource(menuRes);

		// With no parsed items, default selection is skipped.
		if (items != null && items.size()> 0) {
			// This also renders, so loadMenu renders the menu four times in total.
			setSelectedMenuItem(defaultItem);
		}

		getUnlockFeaturesTagData();
		getTravelGuidesTagData();

		renderItems();
	}

	/**
	 * Creates the view objects for the menu items.
	 */
	public void renderItems() {
		// Rebinds the account section on every render so its selection colours and sign-in state
		// stay current.
		bindAccountSection();
		// menuContainer is null only when not bound, as in edit mode. items must be loaded first
		// via loadMenu, or the loop throws.
		if (menuContainer != null) {

			// Remove items that already exist
			menuContainer.removeAllViews();

			// Show the full menu 
			for (int i=0; i<items.size(); i++) {
				menuContainer.addView(createItemView(items.get(i), i));
			}
		}
	}

	/**
	 * Simple method for returning the icon colour
	 */
	private int iconColor(boolean selected) {
		
		// Set the default icon colour
		int dynamicPrimaryColour;
		// Both literals are equal, so unselected icons are always white. Selected icons use the
		// accent colour.
		if("newyork".equalsIgnoreCase("newyork")) {
			dynamicPrimaryColour = R.color.white;
		} else {
			dynamicPrimaryColour = R.color.drawer_icon_unselected;
		}

		// Override default colour if drawer item is selected
		int iconColour = selected ? R.color.accent_colour : dynamicPrimaryColour;
		return iconColour;
	}

	/**
	 * Simple method for returning the text colour
	 */
	private int textColor(boolean selected) {
		// Set the default text colour
		int dynamicPrimaryColour;
		// Both literals are equal, so unselected text is always white. Selected text uses the
		// accent colour.
		if("newyork".equalsIgnoreCase("newyork")) {
			dynamicPrimaryColour = R.color.white;
		} else {
			dynamicPrimaryColour = R.color.black;
		}
		
		// Override default colour if drawer item is selected
		int textColour = selected ? R.color.accent_colour : dynamicPrimaryColour;
		return textColour;
	}

	/**
	 * Creates a view for a menu item
	 * @param item The menu item data object
	 * @param index The index of the menu item order
	 * @return
	 */
	@SuppressLint("CheckResult")
	private View createItemView(JsonDrawerItem item, final int index) {

		// Inflated without a parent, so the root's XML layout params are not applied.
		final View itemView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_item, null, false);
		final TextView title = (TextView) itemView.findViewById(R.id.title);
		final ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
		final ImageView rightImage = (ImageView) itemView.findViewById(R.id.right_image);

		// Set some data
		if (item != null) {
			// Items appear deselected once the user has selected the account button
			boolean selected;
			// Once the account button is selected, no menu item shows as selected.
			if (userSelected) {
				selected = false;
			} else {
				selected = item.isSelected();
			}

			title.setText(item.getTitle());
			title.setTextColor(ContextCompat.getColor(getContext(), textColor(selected)));

			// The bundled tinted icon is always set, whether or not a remote icon URL exists.
			icon.setImageDrawable(Utils.getTintedDrawable(item.getIconRes(), iconColor(selected)));

			// Show dynamic drawer overlay icon if set, or set the default icon
			if(item.hasIconUrl()) {
				try {
					RequestOptions options = new RequestOptions().placeholder(Utils.getTintedDrawable(item.getIconRes(), iconColor(selected)));
					// Copied into a final local so the anonymous listener can capture it.
					final boolean iconSelected = selected;
					Glide.with(getContext())
					.load(item.getIconUrl())
					.apply(options)
					.listener(new RequestListener<Drawable>() {

						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							try {
								icon.setImageDrawable(Utils.tintDrawable(resource, iconColor(iconSelected)));
							} catch (Exception e) {
			    			    e.printStackTrace();
			    			}
							// Returning true keeps the tinted drawable instead of Glide's untinted one.
							return true;
						}

						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							return false;
						}
					}).into(icon);

				} catch (Exception e) {
					Logger.e("MXDrawerLayout", "Exception loading glide image - probably activity destroyed");
					e.printStackTrace();
				}
			}

			// Set the accessory icon if there is one
			if (item.hasAccessoryIcon()) {
				rightImage.setVisibility(View.VISIBLE);
				try {
					Glide.with(getContext())
						.load(item.getAccessoryIconUrl())
						.into(rightImage);
				} catch (Exception e) {
					Logger.e("MXDrawerLayout", "Exception loading glide image - probably activity destroyed");
					e.printStackTrace();
				}
			} else {
				rightImage.setVisibility(View.GONE);
			}

			// index is captured at creation. Every reload re-renders the menu, so it matches the
			// current items list.
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						// Calling this so even if user hasn't re-opened side menu, selection is persisted
						setSelectedItemIndex(index);
						// The listener receives the item at index from the current items list.
						itemClickListener.onItemClick(items.get(index), index);
					}
				}
			});
		}

		return itemView;
	}

	/**
	 * Clears the melvovio container
	 */
	private void clearMenuContainer() {
		// Clears only the promo container, not the main menu.
		melvovioContainer.removeAllViews();
	}

	/**
	 * Retrieves an array of items from the menu resource
	 * @param menuRes
	 */
	private void loadMenuResource(int menuRes) {

		// Reset the menu array
		items = new ArrayList<JsonDrawerItem>();

		// Any parse error stops the loop. Items parsed before it are kept.
		XmlResourceParser parser = null;
		try {

			parser = getResources().getXml(menuRes);
		    // Moves past the initial START_DOCUMENT event.
		    parser.next();
		    int eventType = parser.getEventType();

		    // Loop each item in the menu
		    while (eventType != XmlPullParser.END_DOCUMENT) {

		        // Every item tag counts, at whatever depth it appears.
		        if(eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {

		            // Get attributes
		            String strTitle = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
		            String strIcon = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "icon");
		            String strId = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id");
		            String strEnabled = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "enabled");
					// An item without an enabled attribute is treated as enabled.
					if (strEnabled == null) {
						strEnabled = "true";
					}

		            JsonDrawerItem item = new JsonDrawerItem();
		            // Compiled XML gives a resource reference as "@" followed by its decimal id,
		            // so stripping "@" leaves the id. A missing id or icon throws here and ends
		            // parsing.
		            item.setId(Integer.valueOf(strId.replace("@", "")));
		            item.setTitle(resolveString(strTitle));
		            item.setIconRes(Integer.valueOf(strIcon.replace("@", "")));
		            // Any value other than "true", in any case, gives false.
		            item.setEnabled(Boolean.valueOf(strEnabled));
		            items.add(item);
		        }
		        eventType = parser.next();
		    }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (parser != null) {
				parser.close();
			}
		}
	}

	/**
	 * Resolves a resource string. If it resolves an ID, it grabs a string resource, otherwise
	 * it just returns the string back
	 */
	private String resolveString(String string) {
		// Literal titles are returned unchanged. A null title throws.
		if (!string.startsWith("@")) {
			return string;
		}
		int id = Integer.valueOf(string.replace("@", ""));
		return getResources().getString(id);
	}

	/**
	 * Sets the menu item that should be defaulted as 'on' (eg. when app is first launched)
	 * @param id
	 */
	public void setSelectedMenuItem(int id) {
		// If no id matches, for example -1, every item ends up deselected. A match clears
		// userSelected.
		for (DrawerItem item : items) {
			if (item.getId() == id) {
				userSelected = false;
				item.setSelected(true);
			} else {
				item.setSelected(false);
			}
		}
		renderItems();
	}

	/**
	 * Sets the menu item at the given index as selected
	 * @param index
	 */
	private void setSelectedItemIndex(int index) {
		// An out-of-range index deselects every item.
		for (int i=0; i<items.size(); i++) {
			DrawerItem item = items.get(i);
			if (i == index) {
				userSelected = false;
				item.setSelected(true);
			} else {
				item.setSelected(false);
			}
		}
		renderItems();
	}

	@Override
	public void onAccountChanged() {
		// Rebinds the account section and the menu after sign-in state changes.
		renderItems();
	}
}
