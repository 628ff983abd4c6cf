package com.torvibex.container;

public class ByteUnits {
}
