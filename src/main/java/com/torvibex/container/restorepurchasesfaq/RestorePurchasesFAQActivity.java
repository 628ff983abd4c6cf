package com.torvibex.container.restorepurchasesfaq;

public class RestorePurchasesFAQActivity {
}
