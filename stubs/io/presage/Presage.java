// Stand-in for Ogury's Presage SDK entry point (io.presage, not served): an ad service, so start()
// only remembers the key and no ads are ever loaded or shown.
package io.presage;

import android.content.Context;

public class Presage {
    private static Presage instance;

    private String apiKey;

    private Presage() {
    }

    public static synchronized Presage getInstance() {
        if (instance == null) {
            instance = new Presage();
        }
        return instance;
    }

    public void start(String apiKey, Context context) {
        this.apiKey = apiKey;
    }
}
