// Stand-in for Proxama TapPoint's AuthListener (not served).
package com.proxama.tappoint.auth;

import com.proxama.tappoint.error.ApiError;

public interface AuthListener {
    void onAuthSuccess();

    void onAuthFailure(ApiError error);
}
