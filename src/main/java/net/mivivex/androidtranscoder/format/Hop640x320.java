/*
 * Calls HopStrategy with 640 and 320, bitrate 320 × VIDEO_BITRATE_MULTIPLIER.
 */
package net.mivivex.androidtranscoder.format;

public class Hop640x320 extends HopStrategy {
    public Hop640x320(int audioBitrate, int audioChannels) {
        super(320 * VIDEO_BITRATE_MULTIPLIER, audioBitrate, audioChannels, 640, 320);
    }
}
