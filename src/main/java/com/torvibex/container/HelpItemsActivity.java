package com.torvibex.container;

/**
 * The help screen of brands that list their help items (same page as HelpActivity).
 */
public class HelpItemsActivity extends HelpActivity {
}
