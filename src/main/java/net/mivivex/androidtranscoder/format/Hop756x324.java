/*
 * Calls HopStrategy with 756 and 324, bitrate 324 × VIDEO_BITRATE_MULTIPLIER.
 */
package net.mivivex.androidtranscoder.format;

public class Hop756x324 extends HopStrategy {
    public Hop756x324(int audioBitrate, int audioChannels) {
        super(324 * VIDEO_BITRATE_MULTIPLIER, audioBitrate, audioChannels, 756, 324);
    }
}
