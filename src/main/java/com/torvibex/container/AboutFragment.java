package com.torvibex.container;

public class AboutFragment {
}
