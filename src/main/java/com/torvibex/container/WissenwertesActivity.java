package com.torvibex.container;

public class WissenwertesActivity {
}
