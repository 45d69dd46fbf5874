/*
 * Calls HopStrategy with 576 and 324, bitrate 324 × VIDEO_BITRATE_MULTIPLIER.
 */
package net.mivivex.androidtranscoder.format;

public class Hop576x324 extends HopStrategy {
    public Hop576x324(int audioBitrate, int audioChannels) {
        super(324 * VIDEO_BITRATE_MULTIPLIER, audioBitrate, audioChannels, 576, 324);
    }
}
