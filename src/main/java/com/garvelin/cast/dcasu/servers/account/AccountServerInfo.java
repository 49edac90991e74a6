package com.garvelin.cast.dcasu.servers.account;

import com.garvelin.cast.dcasu.server.ServerInfo;

/**
 * A server reached through a signed-in account rather than a saved database row: removing it
 * logs the account out (AccountServers.logout) instead of deleting a row.
 */
public interface AccountServerInfo extends ServerInfo {
}
