// Stand-in for the legacy Apache HTTP client's NameValuePair (org.apache.http, not in android-all).
package org.apache.http;

public interface NameValuePair {
    String getName();

    String getValue();
}
