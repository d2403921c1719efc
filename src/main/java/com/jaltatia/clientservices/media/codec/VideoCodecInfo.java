/*
 * Wraps Android's MediaCodec catalogue for video. It picks one codec by direction (encoder or
 * decoder), MIME type and a caller-supplied predicate, caches that choice, and answers capability
 * questions about it. A static initializer fills s_MediaCodecInfoList once at class load, and
 * every static search walks that list in its order. findCodecInfoForFormat checks the
 * "enc."/"dec." keyed cache first and only calls findCodec when a PredicateVideoCodecInfo is
 * supplied. Each VideoCodecInfo instance fetches its capabilities once in the constructor;
 * profile, level, colour, bitrate, frame-rate and size queries then read those cached objects. The
 * static *ToString helpers turn AVC profile, level and colour constants into text for log().
 */
package com.jaltatia.clientservices.media.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.text.TextUtils;

import com.jaltatia.clientservices.media.LogLevel;
import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * VideoCodec info
 */
@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
public class VideoCodecInfo
{
    /**
     * Set by the static initializer from whether System.loadLibrary("mediandk") succeeded. It is
     * read by HasLibMediaNdk and passed once to initIDs.
     */
    private static boolean s_bHasLibMediaNdk = false;
    private static MediaCodecList s_MediaCodecList = null;
    /**
     * Every search and diagnostic in this class iterates this list in its stored order, so the
     * order decides which codec findCodec returns first. It stays empty if enumeration throws, and
     * then every lookup yields null or "".
     */
    private static ArrayList<MediaCodecInfo> s_MediaCodecInfoList = new ArrayList<MediaCodecInfo>();
    /**
     * Raw map keyed by "enc." or "dec." plus the MIME string exactly as the caller spelled it.
     * Only findCodecInfoForFormat writes to it, and only non-null results, so an unsupported
     * format is searched again on every call.
     */
    private static Map s_FormatToVideoCodecInfoMap = new HashMap();
    /**
     * Becomes true only once the debug dump in logCodecsOnce has run. While debug logging is off
     * it stays false, so the dump can still happen later if the log level is raised.
     */
    private static boolean s_bLoggedOnce = false;

    /**
     * isH265, isH264, isH263 and isVP8 compare these strings exactly and case-sensitively.
     * findCodec, by contrast, matches supported types ignoring case.
     */
    static final String H265_MIME_TYPE = "video/hevc";
    static final String H264_MIME_TYPE = "video/avc";
    static final String H263_MIME_TYPE = "video/3gpp";
    static final String VP8_MIME_TYPE = "video/x-vnd.on2.vp8";

    // android.media.MediaCodecInfo.CodecCapabilities.COLOR_*
    static final int COLOR_FORMAT_NV12 = 0x7F000100; // TI-YUV420PackedSemiPlanar (NV12)
    /**
     * getSupportedColorFormat treats this value and COLOR_FORMAT_NV12 as mutual fallbacks when the
     * requested one is not advertised.
     */
    static final int COLOR_FORMAT_NV12_OR_NV21 = 21; // YUV420SemiPlanar (NV12 decoder, NV21 camera)
    static final int COLOR_FORMAT_I420_OR_YV12 = 19; // YUV420Planar (I420)
    // MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
    static final int COLOR_FORMAT_FLEXIBLE = 0x7F420888;
    // MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
    static final int COLOR_FORMAT_SURFACE = 0x7F000789;

    /**
     * Runs once, in three steps: library load, codec enumeration, then initIDs. initIDs is called
     * last, so it sees the final value of the library flag.
     */
    static
    {
        try
        {
            // Catching Throwable also catches UnsatisfiedLinkError, so a missing native library
            // leaves the flag false instead of failing class initialization.
            System.loadLibrary("mediandk");
            s_bHasLibMediaNdk = true;
        }
        catch (Throwable e)
        {
            s_bHasLibMediaNdk = false;
        }

        try
        {
            // REGULAR_CODECS limits the list to codecs usable for normal playback and recording.
            // The constructor and getCodecInfos need API 21, which matches the TargetApi
            // annotation.
            s_MediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            if(null != s_MediaCodecList)
            {
                s_MediaCodecInfoList.addAll(Arrays.asList(s_MediaCodecList.getCodecInfos()));
            }
            // If the instance API produced nothing, the codecs are taken again from the older
            // static index-based methods, getCodecCount and getCodecInfoAt.
            if (s_MediaCodecInfoList.isEmpty())
            {
                // fall back to enumerating codecs by index
                int numCodecs = MediaCodecList.getCodecCount();
                for (int nCodec = 0; nCodec < numCodecs; ++nCodec)
                {
                    MediaCodecInfo info = MediaCodecList.getCodecInfoAt(nCodec);
                    s_MediaCodecInfoList.add(info);
                }
            }
        }
        catch (Exception e)
        {
            // codec enumeration failures are ignored
        }

        // This call sits outside both try blocks. An exception from it propagates out of static
        // initialization, and the JVM then reports the class as failed to initialize.
        initIDs(s_bHasLibMediaNdk);
    }

    /**
     * Static fields and blocks run in textual order, so this field is still null while the static
     * block above runs. That block must not log.
     */
    private static final Logger log = Logger.getInstance(VideoCodecInfo.class);

    /**
     * Native entry point, called exactly once from the static initializer with the mediandk load
     * result.
     */
    private static native void initIDs(boolean bHasLibMediaNdk);

    /**
     * Whether the mediandk library was loaded
     *
     * @return true if so
     */
    static public boolean HasLibMediaNdk()
    {
        return s_bHasLibMediaNdk;
    }

    /**
     * Get driver for format
     *
     * @param bEncoder  encoder flag
     * @param strFormat the MIME type
     * @return VideoCodecInfo driver(empty string if not found)
     */
    static public String getDriverForFormat(boolean bEncoder, String strFormat, Object objTestFunction)
    {
        // An empty string, not null, signals that no codec was found. Callers test for "" instead
        // of null.
        String strResult = "";
        // The predicate is passed straight through. With a null or non-predicate object, only a
        // format already cached by an earlier successful search can be returned.
        VideoCodecInfo info = findCodecInfoForFormat(bEncoder, strFormat, objTestFunction);
        if (null != info)
        {
            strResult = info.getName();
            log.logD("getDriverForFormat", "driver=''{0}''", strResult);
        }
        return strResult;
    }

    /**
     * Get cached CodecInfo for format
     *
     * @param bEncoder  encoder flag
     * @param strFormat the MIME type
     * @return VideoCodecInfo info object(null if not found)
     */
    static public VideoCodecInfo getCodecInfoForFormat(boolean bEncoder, String strFormat)
    {
        // The null predicate restricts this call to the cache. It returns a codec only after some
        // findCodecInfoForFormat call with a predicate has succeeded for the same direction and
        // format spelling.
        return findCodecInfoForFormat(bEncoder, strFormat, null);
    }

    /**
     * Get CodecInfo for format with parameter functional interface
     *
     * @param bEncoder       encoder flag
     * @param strFormat      the MIME type
     * @param objTestFunction is a test function for codec,
     *                        like a function defined out of this class (a trailing closure in Swift)
     *                        or lambda (in Java 8).
     *                        Instance of interface PredicateVideoCodecInfo that implements method boolean test(VideoCodecInfo codec)
     * @return VideoCodecInfo
     */
    static public VideoCodecInfo findCodecInfoForFormat(boolean bEncoder, String strFormat, Object objTestFunction)
    {
        VideoCodecInfo result = null;
        logCodecsOnce();
        // Example: an encoder lookup for "video/avc" uses the key "enc.video/avc". The format is
        // not case-folded, so "VIDEO/AVC" gets its own cache entry, even though findCodec would
        // match the same codec.
        String strKey = (bEncoder ? "enc." : "dec.") + strFormat;
        Object value = s_FormatToVideoCodecInfoMap.get(strKey);
        // A cache hit wins over the predicate. A later caller with a different predicate gets
        // whichever codec the first successful caller's predicate accepted.
        if (value instanceof VideoCodecInfo)
        {
            result = (VideoCodecInfo)value;
            log.logD("findCodecInfoForFormat", "driver=''{0}''", result.getName());
        }
        else if (objTestFunction instanceof PredicateVideoCodecInfo)
        {
            // Reached only when the cache has no entry and a predicate is present. If
            // objTestFunction is null or not a PredicateVideoCodecInfo, the method returns null
            // without logging anything.
            log.logD("findCodecInfoForFormat", "Searching for {0} format: {1}", bEncoder ? "encoder" : "decoder", strFormat);
            // This search stops at the first codec that the predicate accepts.
            result = findCodec(bEncoder, strFormat, objTestFunction);
            if (null != result)
            {
                log.logD("findCodecInfoForFormat", "driver=''{0}''", result.getName());
                // Only successful results are stored, so repeated failures repeat the full scan
                // and the error log below.
                s_FormatToVideoCodecInfoMap.put(strKey, result);
            }
            else
            {
                log.logE("findCodecInfoForFormat", "Format not supported: {0}", strFormat);
            }
        }
        return result;
    }

    /**
     * Dumps every enumerated codec, once for each supported type, through a temporary wrapper's
     * log(). It runs at most once per process and only when debug logging is on.
     * findCodecInfoForFormat calls it before each lookup, so the dump happens on the first lookup
     * made at debug level.
     */
    private static void logCodecsOnce()
    {
        if (s_bLoggedOnce)
        {
            return;
        }

        if (Logger.isAtLeastLogLevel(LogLevel.DEBUG))
        {
            // The flag is set before the loop, so the dump is never repeated even if part of it
            // fails.
            s_bLoggedOnce = true;
            for (MediaCodecInfo info : s_MediaCodecInfoList)
            {
                String[] strSupportedTypes = info.getSupportedTypes();
                for (String strType : strSupportedTypes)
                {
                    // The codec's own isEncoder() is used here because this loop is not filtered
                    // by direction. Wrapping it makes log() print its capabilities.
                    VideoCodecInfo videoCodecInfo = new VideoCodecInfo(info.isEncoder(), strType, info);
                    videoCodecInfo.log();
                }
            }
        }
    }
    /**
     * VideoCodecInfo functional interface
     */
    public interface PredicateVideoCodecInfo
    {
        /**
         * Tests a codec
         *
         * @param codec codec to test
         * @return true if codec is supported
         */
        boolean test(VideoCodecInfo codec);
    }

    /**
     * Linear scan of s_MediaCodecInfoList. It skips codecs of the other direction, compares each
     * supported type to strFormat ignoring case, and wraps each match for the predicate. The first
     * accepted wrapper is returned, and nothing is cached here. result is assigned only right
     * before the break, so a Throwable from the predicate or from the platform is logged and
     * yields null.
     */
    static VideoCodecInfo findCodec(boolean bEncoder, String strFormat, Object objTestFunction)
    {
        VideoCodecInfo result = null;
        try
        {
            if (objTestFunction instanceof PredicateVideoCodecInfo)
            {
                PredicateVideoCodecInfo tester = (PredicateVideoCodecInfo)objTestFunction;

                // The label lets the break leave both the codec loop and the inner supported-type
                // loop at once.
                codecSearch:
                for (MediaCodecInfo info : s_MediaCodecInfoList)
                {
                    if (bEncoder != info.isEncoder())
                    {
                        continue;
                    }

                    String[] strSupportedTypes = info.getSupportedTypes();
                    for (String strType : strSupportedTypes)
                    {
                        if (strType.equalsIgnoreCase(strFormat))
                        {
                            // The wrapper stores the caller's spelling of strFormat, not the
                            // platform's strType. That spelling is what the constructor passes to
                            // getCapabilitiesForType and what getFormat later returns.
                            VideoCodecInfo videoCodecInfo = new VideoCodecInfo(bEncoder, strFormat, info);
                            if (tester.test(videoCodecInfo))
                            {
                                log.logD("findCodec", "format ''{0}'' supported by codec", strFormat);
                                videoCodecInfo.log();
                                result = videoCodecInfo;
                                break codecSearch;
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            log.logE("findCodec", "Format not supported: {0}", strFormat, e);
        }
        return result;
    }

    /**
     * Diagnostic: log info for codec supported formats
     *
     * @param bEncoder  encoder flag
     * @param strFormat the MIME type
     */
    static public void logCodecs(boolean bEncoder, String strFormat)
    {
        // Diagnostic only. Every matching codec is logged with no predicate involved, and any
        // Throwable is swallowed so logging cannot affect the caller.
        try
        {
            for (MediaCodecInfo info : s_MediaCodecInfoList)
            {
                if (bEncoder != info.isEncoder())
                {
                    continue;
                }

                String[] strSupportedTypes = info.getSupportedTypes();
                for (String strType : strSupportedTypes)
                {
                    if (strType.equalsIgnoreCase(strFormat))
                    {
                        // A new wrapper is built for each match just to reuse log(). It is
                        // discarded right afterwards.
                        VideoCodecInfo videoCodecInfo = new VideoCodecInfo(bEncoder, strFormat, info);
                        videoCodecInfo.log();
                    }
                }
            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Create codec
     *
     * @param bEncoder  encoder flag
     * @param strFormat the MIME type
     * @param tester    test function for codec,
     *                  like a function defined out of this class (a trailing closure in Swift)
     *                  or lambda (in Java 8).
     *                  Instance of interface PredicateVideoCodecInfo that implements method boolean test(VideoCodecInfo codec)
     * @return MediaCodec
     */
    static MediaCodec createCodec(boolean bEncoder, String strFormat, PredicateVideoCodecInfo tester)
    {
        // Bypasses the cache and rescans on every call, so repeated calls may create different
        // codec instances. It returns null when no codec is accepted or when creation fails.
        MediaCodec result = null;
        VideoCodecInfo videoCodecInfo = findCodec(bEncoder, strFormat, tester);
        if (null != videoCodecInfo)
        {
            result = videoCodecInfo.createCodec();
        }
        return result;
    }

    /**
     * All instance fields are assigned only in the constructor and never change afterwards.
     */
    private boolean m_bEncoder = false;
    private String m_strFormat = "";
    private String m_strName = "";
    private MediaCodecInfo m_info = null;
    /**
     * Capabilities for m_strFormat. If this is null, the profile, level and colour queries report
     * false or -1.
     */
    private MediaCodecInfo.CodecCapabilities m_CodecCaps = null;
    /**
     * Video-specific capabilities; null when m_CodecCaps is null or the codec has no video
     * capabilities. When null, the bitrate, frame-rate and size checks report false or -1, and the
     * alignment getters fall back to their defaults.
     */
    private MediaCodecInfo.VideoCapabilities m_VideoCaps = null;

    public VideoCodecInfo(boolean bEncoder, String strFormat, MediaCodecInfo info)
    {
        m_bEncoder = bEncoder;
        m_strFormat = strFormat;
        m_info = info;
        m_strName = (info == null ? "" : info.getName());
        // Capabilities are fetched once here, so later queries read the cached objects instead of
        // asking the platform again.
        m_CodecCaps = m_info.getCapabilitiesForType(m_strFormat);
        m_VideoCaps = (null != m_CodecCaps ? m_CodecCaps.getVideoCapabilities() : null);
    }

    /**
     * Create codec
     *
     * @return MediaCodec
     */
    public MediaCodec createCodec()
    {
        // Each call creates a new MediaCodec, which the caller owns and must release. A known
        // codec name is preferred; otherwise the platform picks a codec by MIME type and
        // direction. Failures, including the IOException the factory methods can throw, are logged
        // and turned into a null return.
        MediaCodec codec = null;
        try
        {
            // A non-empty name pins creation to the exact codec that was matched, not whatever the
            // platform would choose for the type.
            if (!m_strName.equals(""))
            {
                codec = MediaCodec.createByCodecName(m_strName);
            }
            else if (m_bEncoder)
            {
                codec = MediaCodec.createEncoderByType(m_strFormat);
            }
            else
            {
                codec = MediaCodec.createDecoderByType(m_strFormat);
            }

            if (null != codec)
            {
                log.logI("createCodec", "Created {0} ''{1}'' for type: {2}",
                        (m_bEncoder ? "encoder" : "decoder"), m_strName, m_strFormat);
            }
            else
            {
                log.logE("createCodec", "Can not create {0} ''{1}'' for type: {2}",
                        (m_bEncoder ? "encoder" : "decoder"), m_strName, m_strFormat);
            }

        }
        catch (Throwable e)
        {
            log.logE("createCodec", "Can not create {0} ''{1}'' for type: {2}",
                    (m_bEncoder ? "encoder" : "decoder"), m_strName, m_strFormat, e);
        }
        return codec;
    }

    /**
     * Reverses compareTo, so sorting with this comparator puts the most preferred codec first.
     */
    class VideoCodecInfoComparator implements Comparator<VideoCodecInfo>
    {
        @Override
        public int compare(VideoCodecInfo lhs, VideoCodecInfo rhs)
        {
            // Swapping the arguments inverts the sign of the comparison, which gives descending
            // order.
            return rhs.compareTo(lhs); // inverse order: from largest to smallest
        }
    }

    /**
     * Compare
     *
     * @param other another instance of VideoCodecInfo
     * @return int(>0: this object is greater than other, <0: this < other, 0: equals
     */
    public int compareTo(VideoCodecInfo other)
    {
        // Formats are ordered lexicographically first; only H264 codecs with the same format get a
        // tiebreak. A codec with the High profile ranks above one without it. If both have High,
        // the higher maximum High level wins, and equal levels give 0. If neither has High, the
        // codec names decide. Any other same-format pair compares as 0.
        int iResult = m_strFormat.compareTo(other.m_strFormat);

        // for H264, prefer codecs supporting the High profile, then the higher max level
        if (0 == iResult && isH264())
        {
            boolean bLocalHigh = supportsProfile(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
            boolean bOtherHigh = other.supportsProfile(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);

            // Example: this codec lists High and the other lists only Baseline, so the result is 1
            // and this codec ranks higher.
            if (bLocalHigh && !bOtherHigh)
            {
                iResult = 1;
            }
            else if (!bLocalHigh && bOtherHigh)
            {
                iResult = -1;
            }
            else if (bLocalHigh && bOtherHigh)
            {
                // Example: High up to level 5.1 here against 4.1 on the other side gives 1. The
                // comparison uses the numeric level constants, which increase with the level.
                int nLocalMaxLevel = getMaxLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                int nOtherMaxLevel = other.getMaxLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);

                if (nLocalMaxLevel > nOtherMaxLevel)
                {
                    iResult = 1;
                }
                else if (nLocalMaxLevel < nOtherMaxLevel)
                {
                    iResult = -1;
                }
            }
            else
            {
                // just compare for order
                iResult = getName().compareTo(other.getName());
            }
        }
        return iResult;
    }

    /**
     * get name
     *
     * @return String name of android.media.MediaCodecInfo object
     */
    public String getName()
    {
        return m_strName;
    }

    /**
     * Is encoder
     *
     * @return boolean isEncoder property
     */
    public boolean isEncoder()
    {
        return m_bEncoder;
    }

    /**
     * Get format
     *
     * @return MIME type
     */
    public String getFormat()
    {
        return m_strFormat;
    }

    /**
     * Is H265
     *
     * @return whether H265 codec or not
     */
    public boolean isH265()
    {
        // Exact, case-sensitive match against m_strFormat. A format stored as "VIDEO/HEVC" would
        // report false.
        return m_strFormat.equals(H265_MIME_TYPE);
    }

    /**
     * Is H264
     *
     * @return whether H264 codec or not
     */
    public boolean isH264()
    {
        return m_strFormat.equals(H264_MIME_TYPE);
    }

    /**
     * Is H263
     *
     * @return whether H263 codec or not
     */
    public boolean isH263()
    {
        return m_strFormat.equals(H263_MIME_TYPE);
    }

    /**
     * Is VP8
     *
     * @return whether VP8 codec or not
     */
    public boolean isVP8()
    {
        return m_strFormat.equals(VP8_MIME_TYPE);
    }

    /**
     * Supports profile
     *
     * @param nRequestedProfile requested profile
     * @return whether it supports requested profile or not
     */
    public boolean supportsProfile(int nRequestedProfile)
    {
        // True if any profile/level entry names the requested profile, at whatever level.
        if (null != m_CodecCaps)
        {
            // check profiles
            for (MediaCodecInfo.CodecProfileLevel pl : m_CodecCaps.profileLevels)
            {
                if (pl.profile == nRequestedProfile)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Supports level
     *
     * @param nRequestedLevel requested level
     * @return int which is the biggest profile supporting the level(-1 if it doesn't support)
     */
    public int supportsLevel(int nRequestedLevel)
    {
        // Returns the largest profile constant among the entries whose level equals
        // nRequestedLevel exactly, or -1 if none. Example: entries (Baseline, 3.1), (High, 3.1),
        // (Main, 4) with level 3.1 requested return the High constant. Entries at a higher level
        // do not count here.
        int nSupportedProfile = -1;
        if (null != m_CodecCaps)
        {
            // check profiles
            for (MediaCodecInfo.CodecProfileLevel pl : m_CodecCaps.profileLevels)
            {
                // Profiles are compared by numeric constant value, so "largest" means the largest
                // constant, not a quality ranking. Using >= lets duplicate entries pass without
                // harm.
                if (pl.profile >= nSupportedProfile && pl.level == nRequestedLevel)
                {
                    nSupportedProfile = pl.profile;
                }
            }
        }
        return nSupportedProfile;
    }

    /**
     * Supports profile with level
     *
     * @param nRequestedProfile requested profile
     * @param nRequestedLevel   requested level
     * @return Whether it supports requested profile with the level equal or greater or not
     */
    public boolean supportsProfileAndLevel(int nRequestedProfile, int nRequestedLevel)
    {
        if (null != m_CodecCaps)
        {
            // check profiles
            for (MediaCodecInfo.CodecProfileLevel pl : m_CodecCaps.profileLevels)
            {
                // Any entry with the requested profile at this level or above qualifies. Example:
                // an entry (Main, 4.1) satisfies a request for Main at 3.1.
                if (pl.profile == nRequestedProfile &&
                        pl.level >= nRequestedLevel)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get max profile for level
     *
     * @param nRequestedProfile requested profile
     * @param nRequestedLevel   requested level
     * @return Max supported profile
     */
    public int getMaxProfileForLevel(int nRequestedProfile, int nRequestedLevel)
    {
        // Like supportsLevel, but when no entry has exactly nRequestedLevel it returns
        // nRequestedProfile instead of -1. Example: for entries (Baseline, 3) and (Main, 3), a
        // request for (High, 3) returns Main, while a request for (High, 4) returns High
        // unchanged.
        int nMaxProfile = -1;
        int nSupportedProfile = nRequestedProfile;
        if (null != m_CodecCaps)
        {
            // check profiles
            for (MediaCodecInfo.CodecProfileLevel pl : m_CodecCaps.profileLevels)
            {
                if (pl.level == nRequestedLevel &&
                        pl.profile >= nMaxProfile)
                {
                    nSupportedProfile = pl.profile;
                    nMaxProfile = nSupportedProfile;
                }
            }
        }

        return nSupportedProfile;
    }

    /**
     * Get max profile
     *
     * @return max profile
     */
    public int getMaxProfile()
    {
        // The largest profile constant among all entries, whatever its level, or -1 when there are
        // no entries or no capabilities.
        int nMaxProfile = -1;
        if (null != m_CodecCaps)
        {
            // check profiles
            for (MediaCodecInfo.CodecProfileLevel pl : m_CodecCaps.profileLevels)
            {
                if (pl.profile > nMaxProfile)
                {
                    nMaxProfile = pl.profile;
                }
            }
        }
        return nMaxProfile;
    }

    /**
     * Get Max level
     *
     * @param nRequestedProfile requested profile
     * @return max level
     */
    public int getMaxLevel(int nRequestedProfile)
    {
        // The largest level constant listed for nRequestedProfile, or -1 when that profile is
        // absent. compareTo relies on this to rank High-profile codecs.
        int nMaxLevel = -1;
        if (null != m_CodecCaps)
        {
            // check profiles
            for (MediaCodecInfo.CodecProfileLevel pl : m_CodecCaps.profileLevels)
            {
                if (pl.profile == nRequestedProfile &&
                        pl.level > nMaxLevel)
                {
                    nMaxLevel = pl.level;
                }
            }
        }

        return nMaxLevel;
    }

    /**
     * Supports color
     *
     * @param nColor Color of type android.media.MediaCodecInfo.CodecCapabilities.*
     * @return true if supported, false if not supported
     */
    public boolean supportsColor(int nColor)
    {
        // Exact match against the advertised colorFormats array; no equivalent formats are
        // considered here.
        boolean bResult = false;
        if (null != m_CodecCaps)
        {
            for (int color : m_CodecCaps.colorFormats)
            {
                if (color == nColor)
                {
                    bResult = true;
                    break;
                }
            }
        }
        return bResult;
    }

    /**
     * Supports bits per second
     *
     * @param nBPS requested bits per second
     * @return boolean whether it is supported or not
     */
    public boolean supportsBps(int nBPS)
    {
        boolean bResult = false;
        if (null != m_VideoCaps)
        {
            // The platform Range.contains check is inclusive, so both the lower and the upper
            // bitrate bounds count as supported.
            bResult = m_VideoCaps.getBitrateRange().contains(nBPS);
        }
        return bResult;
    }

    /**
     * Supports frame per second
     *
     * @param nFPS requested frame per second
     * @return boolean whether it is supported or not
     */
    public boolean supportsFps(int nFPS)
    {
        boolean bResult = false;
        if (null != m_VideoCaps)
        {
            // The frame rate is tested against the codec's overall range, not against any
            // particular size. Both ends are inclusive.
            bResult = m_VideoCaps.getSupportedFrameRates().contains(nFPS);
        }
        return bResult;
    }

    /**
     * Get supported color format
     *
     * @param nRequested Color of type android.media.MediaCodecInfo.CodecCapabilities.*
     * @return nColor if supported, -1 if not supported
     */
    public int getSupportedColorFormat(int nRequested)
    {
        // Chosen in this order: the exact format; the other one of the NV12 / YUV420SemiPlanar
        // pair; the codec's first advertised format; -1. Example: asking for COLOR_FORMAT_NV12
        // from a codec that lists only 21 and the surface format returns 21. Asking for the
        // flexible format from the same codec returns 21 too, because it is listed first.
        int nResult = -1;
        if (supportsColor(nRequested))
        {
            nResult = nRequested;
        }
        else if (COLOR_FORMAT_NV12 == nRequested && supportsColor(COLOR_FORMAT_NV12_OR_NV21))
        {
            nResult = COLOR_FORMAT_NV12_OR_NV21;
        }
        else if(COLOR_FORMAT_NV12_OR_NV21 == nRequested && supportsColor(COLOR_FORMAT_NV12))
        {
        	nResult = COLOR_FORMAT_NV12;
        }
        else if (null != m_CodecCaps)
        {
            // The loop exits after its first element. It takes index 0 when there is one and
            // leaves -1 when the array is empty.
            for (int nColor : m_CodecCaps.colorFormats)
            {
                nResult = nColor;
                break;
            }
        }
        return nResult;
    }

    /**
     * Get supported size
     *
     * @param nRequested requested width
     * @return int width supported by MediaCodec
     */
    public int getSupportedWidth(int nRequested)
    {
        // Returns the requested width if supported. Otherwise it rounds up to the alignment and
        // returns that if supported, else -1. Example: 1278 with alignment 16 gives (1278+15)/16 =
        // 80 blocks, so 1280 is tried.
        int nResult = -1;
        if (supportsWidth(nRequested))
        {
            nResult = nRequested;
        }
        else if (null != m_VideoCaps)
        {
            // round up to the nearest multiple of the width alignment
            int nAlignment = getWidthAlignment();
            // Integer ceiling division: adding nAlignment-1 before dividing rounds any remainder
            // up to a whole block.
            int nBlocks = (nRequested + nAlignment - 1) / nAlignment;
            if (supportsWidth(nBlocks * nAlignment))
            {
                nResult = nBlocks * nAlignment;
            }
        }
        return nResult;
    }

    /**
     * Get supported height
     *
     * @param nRequested requested height
     * @return int height supported by MediaCodec
     */
    public int getSupportedHeight(int nRequested)
    {
        // Same rounding as getSupportedWidth. Example: 1080 with alignment 16 gives (1080+15)/16 =
        // 68 blocks, so 1088 is tried and returned if it falls within the supported heights.
        int nResult = -1;
        if (supportsHeight(nRequested))
        {
            nResult = nRequested;
        }
        else if (null != m_VideoCaps)
        {
            // round up to the nearest multiple of the height alignment
            int nAlignment = getHeightAlignment();
            int nBlocks = (nRequested + nAlignment - 1) / nAlignment;
            if (supportsHeight(nBlocks * nAlignment))
            {
                nResult = nBlocks * nAlignment;
            }
        }
        return nResult;
    }

    /**
     * Supports width
     *
     * @param nWidth width need to be supported
     * @return boolean whether width supported by MediaCodec
     */
    public boolean supportsWidth(int nWidth)
    {
        // The width must be a multiple of getWidthAlignment and inside the codec's width range.
        // That alignment can exceed the codec's own, so a width the codec accepts may still be
        // rejected here.
        boolean bResult = false;
        if (null != m_VideoCaps &&
                0 == nWidth % getWidthAlignment())
        {
            bResult = m_VideoCaps.getSupportedWidths().contains(nWidth);
        }
        return bResult;
    }

    /**
     * Supports height
     *
     * @param nHeight height need to be supported
     * @return boolean whether height supported by MediaCodec or not
     */
    public boolean supportsHeight(int nHeight)
    {
        boolean bResult = false;
        if (null != m_VideoCaps &&
                0 == nHeight % getHeightAlignment())
        {
            bResult = m_VideoCaps.getSupportedHeights().contains(nHeight);
        }
        return bResult;
    }

    /**
     * Get width alignment
     *
     * @return width alignment
     */
    public int getWidthAlignment()
    {
        // Starts at 2 when there are no video capabilities. It becomes 32 whenever
        // IsVantagePlatform2 returns true, whatever the codec reports; otherwise the codec's own
        // alignment is used. Example: an avc codec reporting 2 ends up with 16 after the check
        // below.
        int nResult = 2;
        if(MediaServicesInstance.IsVantagePlatform2())
        {
        	nResult = 32;
        }
        else if (null != m_VideoCaps)
        {
            nResult = m_VideoCaps.getWidthAlignment();
        }
        // enforce a minimum alignment of 16 for H264
        if (nResult < 16 && H264_MIME_TYPE.equals(m_CodecCaps.getMimeType()))
        {
            // The H264 test reads the MIME type from m_CodecCaps, not m_strFormat, so it follows
            // the platform's spelling.
            nResult = 16;
        }
        return nResult;
    }

    /**
     * Get height alignment
     *
     * @return Height alignment
     */
    public int getHeightAlignment()
    {
        // Mirrors getWidthAlignment for height: default 2, 32 when IsVantagePlatform2 returns
        // true, otherwise the codec's value, then raised to at least 16 for H264.
        int nResult = 2;
        if(MediaServicesInstance.IsVantagePlatform2())
        {
        	nResult = 32;
        }
        else if (null != m_VideoCaps)
        {
            nResult = m_VideoCaps.getHeightAlignment();
        }
        // enforce a minimum alignment of 16 for H264
        if (nResult < 16 && H264_MIME_TYPE.equals(m_CodecCaps.getMimeType()))
        {
            nResult = 16;
        }
        return nResult;
    }

    /**
     * Log codec capabilities
     */
    public void log()
    {
        // Writes nothing below INFO level. It logs the supported types and MIME type, then the
        // video ranges and alignments, then profile/level groups and colour formats. Any Throwable
        // is swallowed, so diagnostics cannot disturb callers.
        if (Logger.isAtLeastLogLevel(LogLevel.INFO))
        {
            try
            {
                log.logI("log", "{0} supports:[{1}]", getName(), TextUtils.join(",", m_info.getSupportedTypes()));
                if (null != m_CodecCaps)
                {
                    log.logI("log", "{0} mime-type:''{1}'' default: {2}", getName(), m_CodecCaps.getMimeType(), m_strFormat);
                    if (null != m_VideoCaps)
                    {
                        log.logI("log", "{0} bps: {1}, fps: {2}, width: {3}, align: {4}, height: {5}, align: {6}", getName(),
                                m_VideoCaps.getBitrateRange().toString(),
                                m_VideoCaps.getSupportedFrameRates().toString(),
                                m_VideoCaps.getSupportedWidths().toString(),
                                m_VideoCaps.getWidthAlignment(),
                                m_VideoCaps.getSupportedHeights().toString(),
                                m_VideoCaps.getHeightAlignment());
                    }
                    // Consecutive entries with the same profile share one log line. Example:
                    // [(High,3), (High,3.1), (Main,3)] logs "profile:High [3, 3.1]" and then
                    // "profile:Main [3]". Entries for the same profile that are not adjacent
                    // produce separate lines. AVC names are applied to every codec, so other
                    // formats' values usually print as unknown.
                    boolean isFirst = true;
                    StringBuilder sb = new StringBuilder();
                    // The loop header has no increment; k advances only inside the do-while below.
                    // When the inner loop ends, k already points at the first entry of the next
                    // group.
                    for (int k = 0; k < m_CodecCaps.profileLevels.length; )
                    {
                        sb.append("profile:").append(AvcProfileToString(m_CodecCaps.profileLevels[k].profile)).append(" [");
                        int prevProfile = m_CodecCaps.profileLevels[k].profile;
                        isFirst = true;
                        do
                        {
                            if (!isFirst)
                            {
                                sb.append(", ");
                            }
                            sb.append(AvcLevelToString(m_CodecCaps.profileLevels[k].level));
                            isFirst = false;
                            // check for next object
                            if (++k >= m_CodecCaps.profileLevels.length ||
                                    prevProfile != m_CodecCaps.profileLevels[k].profile)
                            {
                                break;
                            }
                        }
                        while (true);
                        // The closing bracket and the log call happen once per group. The reset
                        // below reuses the same builder for the next group and then for the colour
                        // list.
                        sb.append("]");

                        log.logI("log", "{0} {1}", getName(), sb);
                        // Reset placed data
                        sb.setLength(0);
                    }
                    isFirst = true;
                    // Each colour is printed as name=value, so unknown names still show their
                    // numeric value.
                    for (int color : m_CodecCaps.colorFormats)
                    {
                        if (!isFirst)
                        {
                            sb.append(", ");
                        }
                        sb.append(ColorToString(color)).append("=").append(color);
                        isFirst = false;
                    }
                    log.logI("log", "{0} color formats: [{1}]", getName(), sb);
                }
            }
            catch (Throwable e)
            {
            }
        }
    }

    /**
     * Avc profile to string
     *
     * @param profile AVC profile value
     * @return string presentation of profile value
     */
    static public String AvcProfileToString(int profile)
    {
        // Maps the platform AVC profile constants to short names. Any other value prints as an
        // eight-digit hex placeholder; for example, 3 gives "<unknown:0x00000003>".
        String result = "";
        switch (profile)
        {
            case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
                result = "Baseline";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileExtended:
                result = "Extended";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
                result = "High";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10:
                result = "High10";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422:
                result = "High422";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444:
                result = "High444";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
                result = "Main";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline:
                result = "ConstrainedBaseline";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh:
                result = "ConstrainedHigh";
                break;
            default:
                result = "<unknown:" + String.format("0x%08X", profile) + ">";
                break;
        }
        return result;
    }

    /**
     * Avc level to string
     *
     * @param level AVC level value
     * @return Level as string representation
     */
    static public String AvcLevelToString(int level)
    {
        // Maps AVC level constants to their usual labels, with "1b" kept distinct from "1" and
        // "1.1". An unlisted value such as -1 prints as "<unknown:0xFFFFFFFF>".
        String result = "";
        switch (level)
        {
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1:
                result = "1";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel11:
                result = "1.1";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel12:
                result = "1.2";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel13:
                result = "1.3";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1b:
                result = "1b";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel2:
                result = "2";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel21:
                result = "2.1";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel22:
                result = "2.2";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel3:
                result = "3";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel31:
                result = "3.1";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel32:
                result = "3.2";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel4:
                result = "4";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel41:
                result = "4.1";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel42:
                result = "4.2";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel5:
                result = "5";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel51:
                result = "5.1";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel52:
                result = "5.2";
                break;
            default:
                result = "<unknown:" + String.format("0x%08X", level) + ">";
                break;
        }
        return result;
    }

    /**
     * Convert color number to string name
     *
     * @param color Color of type android.media.MediaCodecInfo.CodecCapabilities.*
     * @return Color name
     */
    static public String ColorToString(int color)
    {
        // Maps the platform colour-format constants to display names. A switch cannot have
        // duplicate case labels, so every constant listed here must be distinct. Values not listed
        // print as an eight-digit hex placeholder.
        String result = "";
        switch (color)
        {
            case MediaCodecInfo.CodecCapabilities.COLOR_Format12bitRGB444:
                result = "12bitRGB444";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitARGB1555:
                result = "16bitARGB1555";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitARGB4444:
                result = "16bitARGB4444";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitBGR565:
                result = "16bitBGR565";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitRGB565:
                result = "16bitRGB565";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format18BitBGR666:
                result = "18BitBGR666";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format18bitARGB1665:
                result = "18bitARGB1665";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format18bitRGB666:
                result = "18bitRGB666";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format19bitARGB1666:
                result = "19bitARGB1666";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format24BitABGR6666:
                result = "24BitABGR6666";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format24BitARGB6666:
                result = "24BitARGB6666";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitARGB1887:
                result = "24bitARGB1887";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitBGR888:
                result = "24bitBGR888";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitRGB888:
                result = "24bitRGB888";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format25bitARGB1888:
                result = "25bitARGB1888";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888:
                result = "32bitARGB8888";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitABGR8888:
                result = "32bitABGR8888";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitBGRA8888:
                result = "32bitBGRA8888";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format8bitRGB332:
                result = "8bitRGB332";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatCbYCrY:
                result = "CbYCrY";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatCrYCbY:
                result = "CrYCbY";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatL16:
                result = "L16";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatL2:
                result = "L2";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatL24:
                result = "L24";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatL32:
                result = "L32";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatL4:
                result = "L4";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatL8:
                result = "L8";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatMonochrome:
                result = "Monochrome";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatRawBayer10bit:
                result = "RawBayer10bit";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatRawBayer8bit:
                result = "RawBayer8bit";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatRawBayer8bitcompressed:
                result = "RawBayer8bitcompressed";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatRGBAFlexible:
                result = "RGBAFlexible";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatRGBFlexible:
                result = "RGBFlexible";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface:
                result = "Surface";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYCbYCr:
                result = "YCbYCr";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYCrYCb:
                result = "YCrYCb";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411PackedPlanar:
                result = "YUV411PackedPlanar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar:
                result = "YUV411Planar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Flexible:
                result = "YUV422Flexible";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422PackedPlanar:
                result = "YUV422PackedPlanar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422PackedSemiPlanar:
                result = "YUV422PackedSemiPlanar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Planar:
                result = "YUV422Planar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422SemiPlanar:
                result = "YUV422SemiPlanar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV444Flexible:
                result = "YUV444Flexible";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV444Interleaved:
                result = "YUV444Interleaved";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                result = "YUV420Flexible";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                result = "YUV420PackedPlanar (I420)";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                result = "YUV420PackedSemiPlanar (NV21)";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                result = "YUV420Planar (I420)";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                result = "YUV420SemiPlanar (NV21 camera, NV12 decoder)";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                result = "TI-YUV420PackedSemiPlanar (NV12)";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                result = "QCOM-YUV420SemiPlanar (NV12 ?)";
                break;
            default:
                result = "<unknown:" + String.format("0x%08X", color) + ">";
                break;
        }
        return result;
    }
}
