/*
 * Checks which output size HopStrategy.selectStrategy picks for a video of a given size. Sources
 * are scaled to a target matching their closest aspect ratio, small sources pass through
 * unchanged, and a zero size falls back to 576x324.
 */
package net.mivivex.androidtranscoder.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HopStrategyTest {
    private static MediaFormat video(int width, int height) {
        return MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
    }

    @Test
    public void selectStrategyScalesToTheSizeOfTheClosestRatio() {
        // Examples: 1920x1080 (16:9) gives 576x324, 1024x768 (4:3) gives 432x324, and a 1080x1920
        // portrait source gives 324x576 with the sides swapped.
        int[][] cases = { // input width, height -> output width, height
                {1000, 1000, 320, 320}, {1024, 768, 432, 324}, {1500, 1000, 480, 320},
                {1920, 1080, 576, 324}, {1080, 1920, 324, 576}, {2000, 1000, 640, 320}, {2520, 1080, 756, 324}};
        for (int[] c : cases) {
            MediaFormat out = HopStrategy.selectStrategy(c[0], c[1]).createVideoOutputFormat(video(c[0], c[1]));
            assertEquals(c[0] + "x" + c[1], c[2] + "x" + c[3],
                    out.getInteger(MediaFormat.KEY_WIDTH) + "x" + out.getInteger(MediaFormat.KEY_HEIGHT));
        }
    }

    @Test
    public void smallInputPassesThroughAndNoRatioFallsBackTo576x324() {
        // 480x270 is under the target, so no output format is made and the video passes as it is.
        assertNull(HopStrategy.selectStrategy(480, 270).createVideoOutputFormat(video(480, 270)));
        // A 0x0 size matches no ratio, and info() names the 576x324 fallback.
        assertTrue(((HopStrategy) HopStrategy.selectStrategy(0, 0)).info().contains("(576x324)"));
    }
}
