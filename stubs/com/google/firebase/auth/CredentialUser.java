// Stand-in for the user Firebase Authentication makes on sign-in (firebase-auth, not served).
// Nothing is verified: the user is made from the credential alone. A Google ID token is a JWT, so
// its claims give the id, name, email and photo (sub, name, email, picture); other providers'
// tokens carry no profile, so their user has an id made from the token and nothing else.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

class CredentialUser extends FirebaseUser {
    private final String uid;
    private final String providerId;
    private final String displayName;
    private final String email;
    private final String photoUrl;

    CredentialUser(AuthCredential credential) {
        JSONObject claims = new JSONObject();
        String[] parts = credential.token == null ? new String[0] : credential.token.split("\\.");
        if ("google.com".equals(credential.provider) && parts.length == 3) {
            try {
                claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8"));
            } catch (Exception e) {
                claims = new JSONObject();
            }
        }
        String subject = claims.optString("sub", String.valueOf(credential.token).hashCode() + "");
        this.providerId = credential.provider;
        this.uid = Integer.toHexString((credential.provider + ":" + subject).hashCode());
        this.displayName = claims.optString("name", null);
        this.email = claims.optString("email", null);
        this.photoUrl = claims.optString("picture", null);
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    @Override
    public List<? extends UserInfo> getProviderData() {
        final CredentialUser user = this;
        return Collections.singletonList(new UserInfo() {
            public String getUid() {
                return user.uid;
            }

            public String getProviderId() {
                return user.providerId;
            }

            public String getDisplayName() {
                return user.displayName;
            }

            public String getEmail() {
                return user.email;
            }

            public Uri getPhotoUrl() {
                return user.getPhotoUrl();
            }
        });
    }
}
