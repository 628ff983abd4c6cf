package com.torvibex.container;

public class Styleables {
}
