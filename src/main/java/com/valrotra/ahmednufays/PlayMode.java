package com.valrotra.ahmednufays;

/**
 * How an episode not yet in the cache is played: streamed, or downloaded and then played.
 */
public enum PlayMode { STREAM, DOWNLOAD }
