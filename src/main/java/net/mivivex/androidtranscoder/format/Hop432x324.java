/*
 * Calls HopStrategy with 432 and 324, bitrate 324 × VIDEO_BITRATE_MULTIPLIER.
 */
package net.mivivex.androidtranscoder.format;

public class Hop432x324 extends HopStrategy {
    public Hop432x324(int audioBitrate, int audioChannels) {
        super(324 * VIDEO_BITRATE_MULTIPLIER, audioBitrate, audioChannels, 432, 324);
    }
}
