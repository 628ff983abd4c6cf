package com.torvibex.container;

public class FreeStorageTask {
}
