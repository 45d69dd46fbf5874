package net.mivivex.androidtranscoder.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {
    /**
     * Returns the output format of the video track, or null to pass the track through unchanged.
     */
    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    /**
     * Returns the output format of the audio track, or null to pass the track through unchanged.
     */
    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
