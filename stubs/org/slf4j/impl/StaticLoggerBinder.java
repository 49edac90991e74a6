// Stands in for the slf4j 1.7 binding of slf4j-handroid 1.x (org.slf4j.impl.StaticLoggerBinder): binds
// slf4j-api 1.7 to HandroidLoggerAdapter, one logger per name.
package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class StaticLoggerBinder {
    /** The slf4j-api version this binding is built for. */
    public static String REQUESTED_API_VERSION = "1.7.36";

    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    private final ConcurrentMap<String, Logger> loggers = new ConcurrentHashMap<>();
    private final ILoggerFactory factory = name -> loggers.computeIfAbsent(name, HandroidLoggerAdapter::new);

    private StaticLoggerBinder() {
    }

    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    public ILoggerFactory getLoggerFactory() {
        return factory;
    }

    public String getLoggerFactoryClassStr() {
        return HandroidLoggerAdapter.class.getName();
    }
}
