package com.torvibex.container;

public class ThemeHelper {
}
