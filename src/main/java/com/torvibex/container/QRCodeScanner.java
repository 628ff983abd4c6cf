package com.torvibex.container;

public class QRCodeScanner {
}
