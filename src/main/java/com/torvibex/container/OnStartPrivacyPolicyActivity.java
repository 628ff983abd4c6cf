package com.torvibex.container;

public class OnStartPrivacyPolicyActivity {
}
