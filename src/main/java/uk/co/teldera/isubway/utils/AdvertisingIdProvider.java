/*
 * Starts a new thread for each request, because the AdvertisingIdClient lookup blocks, and hands
 * the result to the listener through SubwayApplication.runOnMainThread.
 */
package uk.co.teldera.isubway.utils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import uk.co.teldera.isubway.SubwayApplication;

/**
 * Reads the Play advertising id off the main thread and answers on the main thread; null when
 * there is none.
 */
public class AdvertisingIdProvider {

    public interface AdvertisingIdListener {
        void onIdReceived(String id);
    }

    public static void requestAdvertisingId(final AdvertisingIdListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null if the lookup throws, so the listener receives null instead of an
                // exception.
                String id = null;
                try {
                    id = AdvertisingIdClient.getAdvertisingIdInfo(SubwayApplication.getAppContext()).getId();
                } catch (Exception e) {
                    Logger.e("AdvertisingIdProvider", "advertising id unavailable", e);
                }
                // Copied into a final local because the anonymous Runnable can only capture final
                // variables, and id is reassigned inside the try.
                final String advertisingId = id;
                SubwayApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIdReceived(advertisingId);
                    }
                });
            }
        }).start();
    }
}
