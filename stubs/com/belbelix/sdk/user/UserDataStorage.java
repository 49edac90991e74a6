// Stands in for com.belbelix.sdk.user.UserDataStorage of the Belbelix ad SDK (not served): the process-wide
// holder of the user's targeting profile. Nothing in the app supplies one, so it stays empty.
package com.belbelix.sdk.user;

public final class UserDataStorage {
    private static final UserDataStorage INSTANCE = new UserDataStorage();

    private final UserData userData = new UserData(null, null, null);

    private UserDataStorage() {
    }

    public static UserDataStorage getInstance() {
        return INSTANCE;
    }

    public UserData getUserData() {
        return userData;
    }
}
