// Stand-in for Proxama TapPoint's TapPointListener (not served).
package com.proxama.tappoint;

import com.proxama.tappoint.error.ApiError;

public interface TapPointListener {
    void onFailure(ApiError error);
}
