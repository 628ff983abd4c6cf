package com.torvibex.container.review;

import android.content.Context;

/**
 * The prompt that asks for a review of the app; the brand creates it (BrandSpecs.createReviewPrompt).
 */
public class ReviewPrompt {

    public interface Callback {
    }

    /**
     * Neither the context nor the callback is kept, and Callback declares no methods.
     */
    public ReviewPrompt(Context context, Callback callback) {
    }
}
