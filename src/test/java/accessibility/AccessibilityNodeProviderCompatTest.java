/*
 * Checks that a subclass of AccessibilityNodeProviderCompat that overrides only node creation and
 * text search can be reached through the platform AccessibilityNodeProvider that getProvider
 * returns. Calls made on the platform object reach the overrides, and their results come back as
 * platform AccessibilityNodeInfo objects.
 */
package accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityNodeProviderCompatTest {
    @Test
    public void servesVirtualNodesThroughPlatformProvider() {
        AccessibilityNodeProviderCompat compat = new AccessibilityNodeProviderCompat() {
            @Override
            public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int virtualViewId) {
                AccessibilityNodeInfo info = new AccessibilityNodeInfo();
                info.setText("row " + virtualViewId);
                return AccessibilityNodeInfoCompat.wrap(info);
            }

            @Override
            public List<AccessibilityNodeInfoCompat> findAccessibilityNodeInfosByText(String text, int virtualViewId) {
                // Only the exact text "row 2" finds a node, and any other text returns null, which
                // the last assertion expects to come through as null rather than as an empty list.
                return text.equals("row 2") ? Collections.singletonList(createAccessibilityNodeInfo(2)) : null;
            }
        };
        // The test relies on getProvider returning a platform AccessibilityNodeProvider, and the
        // cast throws if it does not.
        AccessibilityNodeProvider provider = (AccessibilityNodeProvider) compat.getProvider();

        assertEquals("row 5", provider.createAccessibilityNodeInfo(5).getText().toString());
        assertEquals("row 2", provider.findAccessibilityNodeInfosByText("row 2", -1).get(0).getText().toString());
        assertNull(provider.findAccessibilityNodeInfosByText("row 9", -1));
    }
}
