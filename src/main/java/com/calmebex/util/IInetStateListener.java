/*
 * Listener interface with a connectivity flag callback and a timestamped unknown-host callback.
 */
package com.calmebex.util;

public interface IInetStateListener {
    void onInetStateChanged(boolean val);
    void onUnknownHost(long timestamp);
}
