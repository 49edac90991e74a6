// Stand-in for ConnectSDK's com.connectsdk.service.command.ServiceSubscription (a live subscription to device events).
package com.connectsdk.service.command;

import java.util.List;

public interface ServiceSubscription<T> {
    void unsubscribe();

    T addListener(T listener);

    List<T> getListeners();
}
