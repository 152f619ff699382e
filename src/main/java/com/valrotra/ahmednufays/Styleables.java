package com.valrotra.ahmednufays;

/**
 * The attribute sets of the custom views.
 */
public class Styleables {

    static class AspectRatioStyleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsView;
    }
}
