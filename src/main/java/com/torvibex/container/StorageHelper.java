package com.torvibex.container;

public class StorageHelper {
}
