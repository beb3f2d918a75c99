// Stand-in for the legacy Apache HTTP client's BasicNameValuePair (org.apache.http.message, not in
// android-all): an immutable name/value pair, e.g. one form field.
package org.apache.http.message;

import org.apache.http.NameValuePair;

public class BasicNameValuePair implements NameValuePair {
    private final String name;
    private final String value;

    public BasicNameValuePair(String name, String value) {
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? name : name + "=" + value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BasicNameValuePair)) {
            return false;
        }
        BasicNameValuePair other = (BasicNameValuePair) o;
        return name.equals(other.name) && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        // Hash values differ from Apache's, which folds name then value into a seed of 17 with
        // factor 37, though equal pairs still hash alike.
        return name.hashCode() * 31 + (value == null ? 0 : value.hashCode());
    }
}
