package com.torvibex.container;

public class AboutActivity {
}
