package com.torvibex.container;

import com.torvibex.container.catalog.FeatureFlag;

/**
 * The privacy policy that some builds show once on start.
 */
public class OnStartPrivacyPolicyActivity extends WebViewInfoActivity {

    public static boolean shouldShowPolicy() {
        // True only when the enabled start actions include SHOW_POLICY_DRAWER.
        return FeatureFlag.getEnabledStartActions().contains(FeatureFlag.FeatureAction.SHOW_POLICY_DRAWER);
    }
}
