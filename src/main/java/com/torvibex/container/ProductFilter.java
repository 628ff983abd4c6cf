package com.torvibex.container;

public class ProductFilter {
}
