/*
 * Exposes the running accessibility service through a static instance, set when the system creates
 * it and cleared when it is destroyed; it handles no events.
 */
package com.calmebex.mobileadapter.keydriver;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public class KeyAccessibilityService extends AccessibilityService {
    private static KeyAccessibilityService _instance = null;

    /**
     * Returns null while the service isn't running.
     */
    public static KeyAccessibilityService getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
    }

    @Override
    public void onDestroy() {
        _instance = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
