package accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Wraps a platform AccessibilityNodeInfo so AccessibilityNodeProviderCompat can hand it on.
 */
public class AccessibilityNodeInfoCompat {
    private final AccessibilityNodeInfo info;

    private AccessibilityNodeInfoCompat(AccessibilityNodeInfo info) {
        this.info = info;
    }

    public static AccessibilityNodeInfoCompat wrap(AccessibilityNodeInfo info) {
        return new AccessibilityNodeInfoCompat(info);
    }

    public AccessibilityNodeInfo unwrap() {
        return info;
    }
}
