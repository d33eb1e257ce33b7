/*
 * Adapts an overridable, compat-style provider API onto the platform AccessibilityNodeProvider.
 * The no-argument constructor builds a bridge object (Api19Impl on KitKat and later, otherwise
 * ProviderBridge) that holds a back reference to this instance. The platform calls the bridge,
 * which forwards each call to the methods here and unwraps any returned compat node into a
 * platform node. getProvider hands that bridge out. A null result from an override passes through
 * to the platform as null.
 */
package accessibility;

import android.os.Build;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for virtual-view providers. Subclasses override createAccessibilityNodeInfo,
 * findAccessibilityNodeInfosByText, findFocus and performAction. The defaults report no node, no
 * focus and no handled action.
 */
public class AccessibilityNodeProviderCompat {
    /**
     * Holds either the bridge built by the no-argument constructor or whatever object the second
     * constructor received. It is typed as Object so that both can be stored.
     */
    private final Object provider;

    public AccessibilityNodeProviderCompat() {
        provider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new Api19Impl(this) : new ProviderBridge(this);
    }

    /**
     * Stores the given object as it is and creates no bridge back to this instance.
     */
    public AccessibilityNodeProviderCompat(Object provider) {
        this.provider = provider;
    }

    public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int virtualViewId) {
        return null;
    }

    public List<AccessibilityNodeInfoCompat> findAccessibilityNodeInfosByText(String text, int virtualViewId) {
        return null;
    }

    public AccessibilityNodeInfoCompat findFocus(int focus) {
        return null;
    }

    public Object getProvider() {
        return provider;
    }

    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return false;
    }

    /**
     * ProviderBridge does not override findFocus, so only this subclass forwards focus lookups to
     * the owner's findFocus.
     */
    static class Api19Impl extends ProviderBridge {
        Api19Impl(AccessibilityNodeProviderCompat owner) {
            super(owner);
        }

        @Override
        public AccessibilityNodeInfo findFocus(int focus) {
            AccessibilityNodeInfoCompat node = owner.findFocus(focus);
            if (node == null) {
                return null;
            }
            return node.unwrap();
        }
    }

    static class ProviderBridge extends AccessibilityNodeProvider {
        final AccessibilityNodeProviderCompat owner;

        ProviderBridge(AccessibilityNodeProviderCompat owner) {
            this.owner = owner;
        }

        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
            AccessibilityNodeInfoCompat node = owner.createAccessibilityNodeInfo(virtualViewId);
            if (node == null) {
                return null;
            }
            return node.unwrap();
        }

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text, int virtualViewId) {
            // A null list passes through as null. Otherwise the nodes are unwrapped in order into
            // a new list, and an empty result gives an empty list.
            List<AccessibilityNodeInfoCompat> nodes = owner.findAccessibilityNodeInfosByText(text, virtualViewId);
            if (nodes == null) {
                return null;
            }
            List<AccessibilityNodeInfo> infos = new ArrayList<>();
            int size = nodes.size();
            for (int i = 0; i < size; i++) {
                infos.add(nodes.get(i).unwrap());
            }
            return infos;
        }

        @Override
        public boolean performAction(int virtualViewId, int action, Bundle arguments) {
            // Passes the id, action and arguments through unchanged, and returns the owner's
            // handled flag.
            return owner.performAction(virtualViewId, action, arguments);
        }
    }
}
