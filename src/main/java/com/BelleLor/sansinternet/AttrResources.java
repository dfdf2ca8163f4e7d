package com.BelleLor.sansinternet;

/** Attribute arrays the custom views read, in R.styleable's id order. */
final class AttrResources {
    private AttrResources() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
