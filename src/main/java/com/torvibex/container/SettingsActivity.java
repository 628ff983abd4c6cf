package com.torvibex.container;

public class SettingsActivity {
}
