package com.torvibex.container;

public class SettingsFontActivity {
}
