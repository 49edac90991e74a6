// Stand-in for ConnectSDK's com.connectsdk.service.capability.listeners.ResponseListener (command result callback).
package com.connectsdk.service.capability.listeners;

import com.connectsdk.service.command.ServiceCommandError;

public interface ResponseListener<T> {
    void onSuccess(T object);

    void onError(ServiceCommandError error);
}
