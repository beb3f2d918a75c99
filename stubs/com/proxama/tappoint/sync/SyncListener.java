// Stand-in for Proxama TapPoint's SyncListener (not served).
package com.proxama.tappoint.sync;

import com.proxama.tappoint.error.ApiError;

public interface SyncListener {
    void onSyncSuccess(SyncResult result);

    void onSyncFailure(ApiError error);
}
