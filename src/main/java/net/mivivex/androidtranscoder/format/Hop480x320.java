/*
 * Calls HopStrategy with 480 and 320, bitrate 320 × VIDEO_BITRATE_MULTIPLIER.
 */
package net.mivivex.androidtranscoder.format;

public class Hop480x320 extends HopStrategy {
    public Hop480x320(int audioBitrate, int audioChannels) {
        super(320 * VIDEO_BITRATE_MULTIPLIER, audioBitrate, audioChannels, 480, 320);
    }
}
