package com.torvibex.container;

public class RestoreTaskV2 {
}
