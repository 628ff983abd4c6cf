package com.torvibex.container.irr_verbs;

public class IrregularVerbsHtmlActivity {
}
