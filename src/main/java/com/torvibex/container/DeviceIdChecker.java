package com.torvibex.container;

public class DeviceIdChecker {
}
