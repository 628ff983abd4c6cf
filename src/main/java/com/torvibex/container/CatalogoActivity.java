package com.torvibex.container;

public class CatalogoActivity {
}
