package com.torvibex.container;

public class SettingsFontFragment {
}
