// Stands in for Google sign-in on the device, which Google Play services provides and no test or
// local run has: the device's Google accounts (put in AccountManager, as Play services does), the
// account picker's answer (what AccountPicker's choose-account screen hands back) and the OAuth token
// service that GoogleAuthUtil binds (com.google.android.gms/.auth.GetToken, interface
// IAuthManagerService). Its getToken call gives each added account its token and answers
// "BadAuthentication" for any other, as Google does for an account it does not know. The served
// play-services-auth-base (GoogleAuthUtil) and google-api-client-android (GoogleAccountCredential)
// run unchanged on top. A run binds this binder for serviceIntent() (under Robolectric:
// ShadowApplication.setComponentNameAndServiceForBindServiceForIntent).
package com.garvelin.standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.TokenData;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleSignInStandIn extends Binder {
    public static final ComponentName TOKEN_SERVICE =
            new ComponentName("com.google.android.gms", "com.google.android.gms.auth.GetToken");
    public static final String ACCOUNT_TYPE = "com.google";
    private static final String DESCRIPTOR = "com.google.android.auth.IAuthManagerService";
    /** IAuthManagerService: Bundle getToken(Account, String scope, Bundle options). */
    private static final int GET_TOKEN = 5;

    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** Puts a Google account on the device whose token requests are answered with token. */
    public void addAccount(Context context, String name, String token) {
        AccountManager.get(context).addAccountExplicitly(new Account(name, ACCOUNT_TYPE), null, null);
        tokens.put(name, token);
    }

    /** The intent GoogleAuthUtil binds for a token. */
    public static Intent serviceIntent() {
        return new Intent().setComponent(TOKEN_SERVICE);
    }

    /** The account picker's result data once the user picked the named account. */
    public static Intent pickerResult(String name) {
        return new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != GET_TOKEN) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
        String token = account == null ? null : tokens.get(account.name);
        Bundle result = new Bundle();
        if (token != null) {
            Bundle details = new Bundle();
            details.putParcelable("TokenData", tokenData(token));
            result.putBundle("tokenDetails", details);
        } else {
            result.putString("Error", "BadAuthentication");
        }
        reply.writeNoException();
        reply.writeInt(1);
        result.writeToParcel(reply, 0);
        return true;
    }

    /** TokenData is built only from its parcel: version 1, then the token as field 2. */
    private static TokenData tokenData(String token) {
        Parcel parcel = Parcel.obtain();
        try {
            int header = SafeParcelWriter.beginObjectHeader(parcel);
            SafeParcelWriter.writeInt(parcel, 1, 1);
            SafeParcelWriter.writeString(parcel, 2, token, false);
            SafeParcelWriter.finishObjectHeader(parcel, header);
            parcel.setDataPosition(0);
            return TokenData.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
