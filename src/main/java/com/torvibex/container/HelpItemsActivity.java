package com.torvibex.container;

public class HelpItemsActivity {
}
