package com.torvibex.container.catalog;

public class PurchaseInfo {
}
