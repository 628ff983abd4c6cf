package com.torvibex.container;

public class HelpActivity {
}
