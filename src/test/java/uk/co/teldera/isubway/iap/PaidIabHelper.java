package uk.co.teldera.isubway.iap;

import android.content.Context;

import java.util.List;

/**
 * Test code only: a billing helper whose inventory owns the given products.
 */
public class PaidIabHelper extends IabHelper {

    private final String[] owned;

    public PaidIabHelper(Context context, String... owned) {
        super(context, "");
        this.owned = owned;
    }

    @Override
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryListener listener) {
        Inventory inventory = new Inventory();
        for (String sku : owned) {
            inventory.addPurchase(new Purchase("inapp", sku));
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    /** Installs the helper in IabManager (HomeActivity's onCreate replaces it) and loads its inventory. */
    public static void install(Context context, String... owned) throws Exception {
        setField("helper", new PaidIabHelper(context, owned));
        IabManager.getInstance().queryInventory(java.util.Arrays.asList(owned));
    }

    /** Forgets the paid inventory, so later tests start unpaid. */
    public static void uninstall() throws Exception {
        setField("inventory", null);
        IabManager.getInstance().dispose();
    }

    private static void setField(String name, Object value) throws Exception {
        java.lang.reflect.Field field = IabManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(IabManager.getInstance(), value);
    }
}
