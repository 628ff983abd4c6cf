package com.torvibex.container;

public class NewsActivity {
}
