// Stands in for com.belbelix.sdk.user.UserData of the Belbelix ad SDK (not served): the user's
// targeting profile, each part optional.
package com.belbelix.sdk.user;

import java.util.Date;
import java.util.Set;

public final class UserData {
    private final Date birthday;
    private final String gender;
    private final Set<String> interests;

    public UserData(Date birthday, String gender, Set<String> interests) {
        this.birthday = birthday;
        this.gender = gender;
        this.interests = interests;
    }

    public boolean isEmpty() {
        return !hasBirthday() && !hasGender() && !hasInterests();
    }

    public boolean hasBirthday() {
        return birthday != null;
    }

    public Date getBirthday() {
        return birthday;
    }

    public boolean hasGender() {
        return gender != null;
    }

    public String getGender() {
        return gender;
    }

    public boolean hasInterests() {
        return interests != null && !interests.isEmpty();
    }

    public Set<String> getInterests() {
        return interests;
    }
}
