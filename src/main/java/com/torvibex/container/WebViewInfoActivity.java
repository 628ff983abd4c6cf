package com.torvibex.container;

public class WebViewInfoActivity {
}
