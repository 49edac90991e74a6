// Points the Google Drive v3 client (google-api-services-drive) and the app's Drive download URLs at
// the Drive stand-in server (DriveStandIn, which stands in for the Drive API v3 service) when the
// system property "gdrive.root" names one, e.g. "http://127.0.0.1:PORT/" (DriveStandIn.getRootUrl).
// Unset, Google's own root URL (Drive.DEFAULT_ROOT_URL) is used unchanged.
package com.garvelin.standin;

import com.google.api.services.drive.Drive;

public final class DriveRootSetting {
    public static final String PROPERTY = "gdrive.root";

    private DriveRootSetting() {
    }

    /** The root URL for Drive.Builder.setRootUrl, ending in "/": the setting's, else Drive's default. */
    public static String rootUrl() {
        String root = System.getProperty(PROPERTY);
        if (root == null || root.isEmpty()) {
            return Drive.DEFAULT_ROOT_URL;
        }
        return root.endsWith("/") ? root : root + "/";
    }
}
