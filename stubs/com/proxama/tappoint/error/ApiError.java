// Stand-in for Proxama TapPoint's ApiError (not served). The only error the stand-in reports:
// there is no TapPoint service in this build.
package com.proxama.tappoint.error;

public enum ApiError {
    SERVICE_UNAVAILABLE("TapPoint service is not available in this build");

    private final String message;

    ApiError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
