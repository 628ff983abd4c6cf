package com.torvibex.container;

public class RegistrationHelper {
}
