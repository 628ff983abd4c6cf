package com.torvibex.container;

public class AppDialogs {
}
