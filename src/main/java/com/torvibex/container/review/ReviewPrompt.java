package com.torvibex.container.review;

public class ReviewPrompt {
}
