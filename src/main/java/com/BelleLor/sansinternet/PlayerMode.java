package com.BelleLor.sansinternet;

/** How the player plays a podcast; only streaming exists. */
enum PlayerMode {
    STREAM
}
