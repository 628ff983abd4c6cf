package com.torvibex.container;

public class PurchasePriceTracker {
}
