package com.torvibex.container;

public class Dialogs {
}
