package com.torvibex.container.dialogs;

public class DialogHelper {
}
