/*
 * Registers four codecs with Robolectric's codec list: two H.264 encoders, one H.264 decoder and
 * one VP8 encoder. It checks VideoCodecInfo's answers against them for lookup and caching, codec
 * creation, profile and level queries, color fallback, size alignment, ordering and debug logging.
 */
package com.jaltatia.clientservices.media.codec;

import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel1;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel31;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel4;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel5;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel51;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * VideoCodecInfo reads the codec list once per sandbox and keeps its cache, so each test here
 * uses lookup keys that no other test searches.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCodecInfoTest
{
    private static final int NV12 = VideoCodecInfo.COLOR_FORMAT_NV12;
    /**
     * Accepts every codec, for lookups where only the direction and type matter.
     */
    private static final VideoCodecInfo.PredicateVideoCodecInfo ANY = codec -> true;

    /**
     * profileLevels is a flat list of profile, level pairs, and the /2 drops an odd trailing
     * value. Every codec reports a maximum of 1920x1088.
     */
    private static void addCodec(String strName, boolean bEncoder, String strMime, int[] colors, int... profileLevels)
    {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, strMime);
        format.setInteger(MediaFormat.KEY_MAX_WIDTH, 1920);
        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, 1088);
        // This is the size alignment that VP8's width rounding follows: 1001 becomes 1002.
        format.setString("alignment", "2x2");
        CodecProfileLevel[] levels = new CodecProfileLevel[profileLevels.length / 2];
        for (int i = 0; i < levels.length; ++i)
        {
            levels[i] = new CodecProfileLevel();
            levels[i].profile = profileLevels[2 * i];
            levels[i].level = profileLevels[2 * i + 1];
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(strName).setIsEncoder(bEncoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(bEncoder).setProfileLevels(levels).setColorFormats(colors).build())
                .build());
    }

    @Before
    public void setUp()
    {
        // The media engine's library, loaded before first use as the engine does.
        System.loadLibrary("mediaengine");
        // Color 21 only, with Baseline profile at level 3.1.
        addCodec("enc.avc.base", true, "video/avc", new int[] {21}, AVCProfileBaseline, AVCLevel31);
        // NV12 and flexible color. Baseline reaches level 4, and High is listed at both 4 and 5.1.
        addCodec("enc.avc.high", true, "video/avc", new int[] {NV12, VideoCodecInfo.COLOR_FORMAT_FLEXIBLE},
                AVCProfileBaseline, AVCLevel4, AVCProfileHigh, AVCLevel4, AVCProfileHigh, AVCLevel51);
        addCodec("dec.avc", false, "video/avc", new int[] {21}, AVCProfileHigh, AVCLevel51);
        // Colors 19 and 21, with the single pair (1, 1).
        addCodec("enc.vp8", true, "video/x-vnd.on2.vp8", new int[] {19, 21}, 1, 1);
    }

    /**
     * Finds an encoder of the given type by its exact name.
     */
    private static VideoCodecInfo find(final String strName, String strMime)
    {
        return VideoCodecInfo.findCodec(true, strMime, (VideoCodecInfo.PredicateVideoCodecInfo) codec -> codec.getName().equals(strName));
    }

    @Test
    public void lookupReturnsFirstAcceptedCodecAndThenTheCachedOne()
    {
        // Returns null until a find has stored a codec for this direction and type.
        assertNull(VideoCodecInfo.getCodecInfoForFormat(true, "video/avc"));
        VideoCodecInfo.PredicateVideoCodecInfo baseline = codec -> codec.supportsProfile(AVCProfileBaseline);
        // Both H.264 encoders support Baseline, and the first in list order is returned.
        assertEquals("enc.avc.base", VideoCodecInfo.findCodecInfoForFormat(true, "video/avc", baseline).getName());

        final List<String> tested = new ArrayList<>();
        VideoCodecInfo.PredicateVideoCodecInfo high = codec -> tested.add(codec.getName()) && codec.supportsProfile(AVCProfileHigh);
        // The cached codec answers at once. The predicate is never called, even though that codec
        // lacks High.
        assertEquals("enc.avc.base", VideoCodecInfo.getDriverForFormat(true, "video/avc", high));
        assertEquals(0, tested.size());
        assertEquals("enc.avc.base", VideoCodecInfo.getCodecInfoForFormat(true, "video/avc").getName());

        // With no matching codec, the result is an empty string rather than null.
        assertEquals("", VideoCodecInfo.getDriverForFormat(true, "video/hevc", baseline));
        // No VP8 decoder is registered.
        assertNull(VideoCodecInfo.findCodecInfoForFormat(false, "video/x-vnd.on2.vp8", ANY));
    }

    @Test
    public void createsCodecForFoundCodec() throws Exception
    {
        MediaCodec codec = VideoCodecInfo.createCodec(false, "video/avc", ANY);
        assertEquals("dec.avc", codec.getName());
        assertNotNull(find("enc.vp8", "video/x-vnd.on2.vp8").createCodec());
        // With no HEVC decoder registered, the result is null rather than an exception.
        assertNull(VideoCodecInfo.createCodec(false, "video/hevc", ANY));
    }

    @Test
    public void answersProfileAndLevelQueries()
    {
        VideoCodecInfo high = find("enc.avc.high", "video/avc");
        assertTrue(high.supportsProfile(AVCProfileHigh));
        assertFalse(high.supportsProfile(AVCProfileMain));
        // Level 4 is listed for Baseline and High, and High comes back. No pair lists level 1, so
        // the answer is -1.
        assertEquals(AVCProfileHigh, high.supportsLevel(AVCLevel4));
        assertEquals(-1, high.supportsLevel(AVCLevel1));
        // High reaches 5.1, which covers 5; Baseline stops at 4.
        assertTrue(high.supportsProfileAndLevel(AVCProfileHigh, AVCLevel5));
        assertFalse(high.supportsProfileAndLevel(AVCProfileBaseline, AVCLevel5));
        assertEquals(AVCProfileHigh, high.getMaxProfile());
        assertEquals(AVCLevel51, high.getMaxLevel(AVCProfileHigh));
        assertEquals(-1, high.getMaxLevel(AVCProfileMain));
        // High has a pair at level 4 and is returned. No pair lists level 1, so the passed profile
        // Main comes back.
        assertEquals(AVCProfileHigh, high.getMaxProfileForLevel(AVCProfileMain, AVCLevel4));
        assertEquals(AVCProfileMain, high.getMaxProfileForLevel(AVCProfileMain, AVCLevel1));
    }

    @Test
    public void colorFormatFallsBackToTheOtherNV12OrTheFirstListed()
    {
        VideoCodecInfo base = find("enc.avc.base", "video/avc");
        VideoCodecInfo high = find("enc.avc.high", "video/avc");
        VideoCodecInfo vp8 = find("enc.vp8", "video/x-vnd.on2.vp8");
        assertTrue(high.supportsColor(NV12));
        assertFalse(base.supportsColor(NV12));
        // base lacks NV12, so it answers with its only listed format, 21.
        assertEquals(21, base.getSupportedColorFormat(NV12));
        // Asked for 21, which it does not list, high answers NV12.
        assertEquals(NV12, high.getSupportedColorFormat(21));
        // VP8 lacks flexible, so it answers with its first listed format, 19, and a format it does
        // list comes back unchanged.
        assertEquals(19, vp8.getSupportedColorFormat(VideoCodecInfo.COLOR_FORMAT_FLEXIBLE));
        assertEquals(21, vp8.getSupportedColorFormat(21));
    }

    @Test
    public void answersBitrateFrameRateAndSizeQueries()
    {
        VideoCodecInfo high = find("enc.avc.high", "video/avc");
        VideoCodecInfo vp8 = find("enc.vp8", "video/x-vnd.on2.vp8");
        assertTrue(high.supportsBps(1000000));
        // No bitrate range reaches Integer.MAX_VALUE.
        assertFalse(high.supportsBps(Integer.MAX_VALUE));
        assertTrue(high.supportsFps(30));
        assertFalse(high.supportsFps(1000));
        // H.264 rounds up to 16 at least, others to the codec's own alignment.
        assertEquals(1008, high.getSupportedWidth(1000));
        // 1080 rounds up to 1088, a multiple of 16 that is still within the 1088 maximum; 1000
        // becomes 1008.
        assertEquals(1088, high.getSupportedHeight(1080));
        assertEquals(1002, vp8.getSupportedWidth(1001));
        // Widths past the 1920 maximum give -1.
        assertEquals(-1, vp8.getSupportedWidth(99999));
        // Under this device model VP8 pads more: 1001 becomes 1024 and 1080 becomes 1088.
        ShadowBuild.setModel("Vantage 2");
        assertEquals(1024, vp8.getSupportedWidth(1001));
        assertEquals(1088, vp8.getSupportedHeight(1080));
    }

    @Test
    public void ordersH264CodecsByHighProfileThenLevelThenName()
    {
        VideoCodecInfo base = find("enc.avc.base", "video/avc");
        VideoCodecInfo high = find("enc.avc.high", "video/avc");
        // compareTo ranks high above base and base below the VP8 encoder.
        assertTrue(high.compareTo(base) > 0);
        assertTrue(base.compareTo(find("enc.vp8", "video/x-vnd.on2.vp8")) < 0);
        List<VideoCodecInfo> list = new ArrayList<>(Arrays.asList(base, high));
        // The comparator is an inner class, so it is made through an instance. It puts high first,
        // the reverse of compareTo's order.
        list.sort(base.new VideoCodecInfoComparator());
        assertEquals(high, list.get(0));
    }

    @Test
    public void logsEveryCodecOnceAtDebugAndNamesValues()
    {
        // Codec listings are written at DEBUG under this tag.
        ShadowLog.setLoggable("JaltatiaMedia", Log.DEBUG);
        VideoCodecInfo.getCodecInfoForFormat(false, "video/3gpp");
        VideoCodecInfo.getCodecInfoForFormat(false, "video/3gpp");
        // Two lookups leave four "supports:" lines, one for each registered codec.
        assertEquals(4, countLogs("supports:"));
        VideoCodecInfo.logCodecs(true, "video/avc");
        // Once from the first lookup, once from logCodecs.
        assertEquals(2, countLogs("enc.avc.high profile:High [4, 5.1]"));
        // Color formats print as name=decimal value, in the codec's listed order.
        assertEquals(2, countLogs("enc.avc.high color formats: [TI-YUV420PackedSemiPlanar (NV12)=2130706688, YUV420Flexible=2135033992]"));
        // Unknown values print as "<unknown:0x" followed by eight uppercase hex digits.
        assertEquals("<unknown:0x00001234>", VideoCodecInfo.AvcProfileToString(0x1234));
        assertEquals("1b", VideoCodecInfo.AvcLevelToString(CodecProfileLevel.AVCLevel1b));
        assertEquals("<unknown:0x00000003>", VideoCodecInfo.AvcLevelToString(3));
        assertEquals("YUV420Planar (I420)", VideoCodecInfo.ColorToString(19));
        assertEquals("<unknown:0x7F000001>", VideoCodecInfo.ColorToString(0x7F000001));
        assertFalse(VideoCodecInfo.HasLibMediaNdk());
    }

    /**
     * Counts every line logged under the media tag so far that contains the text. Lines pile up
     * within a test, so counts include earlier calls.
     */
    private static int countLogs(String strText)
    {
        int nCount = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JaltatiaMedia"))
        {
            nCount += item.msg.contains(strText) ? 1 : 0;
        }
        return nCount;
    }
}
