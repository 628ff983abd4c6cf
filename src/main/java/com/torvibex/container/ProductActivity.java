package com.torvibex.container;

public class ProductActivity {
}
