/*
 * Calls HopStrategy with 320 and 320, bitrate 320 × VIDEO_BITRATE_MULTIPLIER.
 */
package net.mivivex.androidtranscoder.format;

public class Hop320x320 extends HopStrategy {
    public Hop320x320(int audioBitrate, int audioChannels) {
        super(320 * VIDEO_BITRATE_MULTIPLIER, audioBitrate, audioChannels, 320, 320);
    }
}
