/*
 * Picks a fixed output size from the source's aspect ratio and builds the MediaCodec output
 * formats for it. selectStrategy compares the input's long-over-short ratio with six reference
 * ratios and returns the subclass whose ratio is strictly nearest. That instance's final fields
 * then drive both create methods: video gets an H.264 format at the target size in the input's
 * orientation, audio gets AAC-LC unless a sentinel asks to keep it.
 */
package net.mivivex.androidtranscoder.format;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a protected constructor taking the five final fields in declaration order:
 * video bitrate, audio bitrate, audio channels, longer length, shorter length.
 */
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public class HopStrategy implements MediaFormatStrategy {
    protected static final String TAG = "[HOP][Transcode]";

    /**
     * Setting either audio field to -1 makes createAudioOutputFormat return null.
     */
    public static final int AUDIO_BITRATE_AS_IS = -1;
    public static final int AUDIO_CHANNELS_AS_IS = -1;

    protected static final int VIDEO_BITRATE_MULTIPLIER = 1500;

    protected final int mVideoBitrate;
    protected final int mAudioBitrate;
    protected final int mAudioChannels;
    protected final int mLongerLength;
    protected final int mShorterLength;

    public static MediaFormatStrategy selectStrategy(int inputWidth, int inputHeight) {
        // Dividing the longer side by the shorter keeps the ratio at least 1 for either
        // orientation, so 1920x1080 and 1080x1920 both give 1.777…; one zero side gives infinity,
        // which makes every diff infinite and falls through to the default below.
        double ratio = ((inputWidth >= inputHeight) ? (double) inputWidth / inputHeight : (double) inputHeight / inputWidth);
        double ratio1 = 2.3333333333333335;
        double ratio2 = 2;
        double ratio3 = 1280.0 / 720; // 16:9
        double ratio4 = 1.5;
        double ratio5 = 1.3333333333333333;
        double ratio6 = 1.0; // square

        // For 640x480 the ratio is 1.333…, so diff5 is 0 and only the ratio5 test passes.
        double diff1 = Math.abs(ratio1 - ratio);
        double diff2 = Math.abs(ratio2 - ratio);
        double diff3 = Math.abs(ratio3 - ratio);
        double diff4 = Math.abs(ratio4 - ratio);
        double diff5 = Math.abs(ratio5 - ratio);
        double diff6 = Math.abs(ratio6 - ratio);

        HopStrategy strategy = null;
        // if closer to ratio6
        if(diff6 < diff5 && diff6 < diff4 && diff6 < diff3 && diff6 < diff2 && diff6 < diff1){
            strategy = new Hop320x320(64000, 2);
        }

        // if closer to ratio5
        if(diff5 < diff6 && diff5 < diff4 && diff5 < diff3 && diff5 < diff2 && diff5 < diff1){
            strategy = new Hop432x324(64000, 2);
        }

        // if closer to ratio4
        if(diff4 < diff6 && diff4 < diff5 && diff4 < diff3 && diff4 < diff2 && diff4 < diff1){
            strategy = new Hop480x320(128000, 2);
        }

        // if closer to ratio3
        if(diff3 < diff6 && diff3 < diff5 && diff3 < diff4 && diff3 < diff2 && diff3 < diff1){
            strategy = new Hop576x324(128000, 2);
        }

        // if closer to ratio2
        if(diff2 < diff6 && diff2 < diff5 && diff2 < diff4 && diff2 < diff3 && diff2 < diff1){
            strategy = new Hop640x320(128000, 2);
        }

        // if closer to ratio1
        if(diff1 < diff6 && diff1 < diff5 && diff1 < diff4 && diff1 < diff3 && diff1 < diff2){
            strategy = new Hop756x324(128000, 2);
        }

        // when no ratio is strictly closest (ties, NaN), the 576x324 strategy is the one returned
        if (strategy == null) strategy = new Hop576x324(128000, 2);
        Log.d(TAG, "Video transcode strategy: " + strategy.info() + ", source: " + inputWidth + "x" + inputHeight);
        return strategy;
    }

    /**
     * Integer division truncates the bitrate to thousands, e.g. 1234567 prints as 1234.
     */
    public String info() {
        return (
            "custom ratio " +
            "(" + mLongerLength + "x" + mShorterLength + ") " +
            "bitrate: " + (mVideoBitrate / 1000)
        );
    }

    @Override
    public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
        int longer, shorter, width, height, outWidth, outHeight;
        width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        // For portrait input the target lengths are swapped, so 1080x1920 against lengths 576 and
        // 324 yields 324x576; the input sizes kept here serve only the pass-through check.
        if (width >= height) {
            longer = mLongerLength;
            shorter = mShorterLength;
            outWidth = width;
            outHeight = height;
        } else {
            longer = mShorterLength;
            shorter = mLongerLength;
            outWidth = height;
            outHeight = width;
        }

        // outHeight holds the shorter side of the input here
        if (outHeight <= mShorterLength) {
            Log.d(TAG, "This video is less or equal to " + mShorterLength + ", pass-through (" + width + "x" + height + ")");
            return null;
        }

        outWidth = longer;
        outHeight = shorter;

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mVideoBitrate);
        // Frame rate is fixed at 30 with a key frame every 5 seconds; COLOR_FormatSurface has the
        // encoder take frames from an input Surface.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        return format;
    }

    @Override
    public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
        if (mAudioBitrate == AUDIO_BITRATE_AS_IS || mAudioChannels == AUDIO_CHANNELS_AS_IS) return null;

        // The sample rate is taken from the input, so its format must carry KEY_SAMPLE_RATE.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), mAudioChannels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mAudioBitrate);

        return format;
    }
}
