// Stand-in for ConnectSDK's com.connectsdk.service.command.URLServiceSubscription (a subscription to one event target).
package com.connectsdk.service.command;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.listeners.ResponseListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps listeners for one target and hands unsubscribe to its service; unlike ConnectSDK, the
 * constructor discards the payload and listener.
 */
public class URLServiceSubscription<T> implements ServiceSubscription<T> {
    private final DeviceService service;
    private final String target;
    private final List<T> listeners = new CopyOnWriteArrayList<T>();

    public URLServiceSubscription(DeviceService service, String target, Object payload,
                                  ResponseListener<Object> listener) {
        this.service = service;
        this.target = target;
    }

    public String getTarget() {
        return target;
    }

    @Override
    public T addListener(T listener) {
        listeners.add(listener);
        return listener;
    }

    @Override
    public List<T> getListeners() {
        return listeners;
    }

    @Override
    public void unsubscribe() {
        service.unsubscribe(this);
    }
}
