/*
 * A plain holder that UriMetadataTask fills; any of the three tags may be null.
 */
package com.valrotra.ahmednufays;

/**
 * Tags read from an audio file.
 */
public class TrackDetails {
    String artist, album, year;
}
