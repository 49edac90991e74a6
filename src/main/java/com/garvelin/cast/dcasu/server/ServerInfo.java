/*
 * Server settings that report whether the server can be used now.
 */
package com.garvelin.cast.dcasu.server;

public interface ServerInfo {
    boolean isAvailable();
}
