/*
 * Gives server settings a numeric id that decides equality together with the concrete class, and
 * reports them as available unless a subclass overrides isAvailable.
 */
package com.garvelin.cast.dcasu.server;

public abstract class IdentifiedServerInfo implements ServerInfo {
    private long id = -1;

    public IdentifiedServerInfo(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IdentifiedServerInfo that = (IdentifiedServerInfo) o;

        if (id != that.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its upper and lower halves.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
