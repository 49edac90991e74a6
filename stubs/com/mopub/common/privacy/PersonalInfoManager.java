// Stand-in for the MoPub SDK's com.mopub.common.privacy.PersonalInfoManager (see
// com.mopub.common.MoPub): keeps the user's consent choice; nothing is sent anywhere.
package com.mopub.common.privacy;

public class PersonalInfoManager {

    private volatile boolean consentGranted;

    public PersonalInfoManager() {
    }

    public void grantConsent() {
        consentGranted = true;
    }

    public void revokeConsent() {
        consentGranted = false;
    }
}
