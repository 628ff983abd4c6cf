package com.torvibex.container;

public class ProductUtils {
}
