/*
 * Robolectric tests that pin down the behaviour of the CommonUtils helpers: hashing and Base64,
 * file extensions, thousands grouping, combinatorics, density conversion, streams and stack
 * traces, date parsing, splitting, sampling, preferences and cache files. Each test calls the
 * helpers directly with the test application's context and checks edge cases such as null, empty
 * and out-of-range input.
 */
package com.netease.mobsecurity.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void hashesAndBase64() {
        // The MD5 of "abc" is the well-known digest, written as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CommonUtils.md5Hex("abc"));
        // The hash covers the whole name, extension included, and the extension that
        // getFileExtension finds is appended after it.
        assertEquals(CommonUtils.md5Hex("photo.png") + ".png", CommonUtils.md5WithExtension("photo.png"));
        byte[] data = new byte[100];
        Arrays.fill(data, (byte) 7);
        String encoded = CommonUtils.base64Encode(data);
        // 100 bytes encode to 136 characters, well past the 76 after which a line-wrapping Base64
        // encoder would insert a break. This shows the output is a single line.
        assertFalse(encoded.contains("\n"));
        assertArrayEquals(data, CommonUtils.base64Decode(encoded));
    }

    @Test
    public void fileExtensionKeepsShortEndingsOnly() {
        // Only the text after the last dot counts. An over-long ending, no dot, a trailing dot and
        // null all give empty text.
        assertEquals(".txt", CommonUtils.getFileExtension("notes.v2.txt"));
        assertEquals("", CommonUtils.getFileExtension("archive.verylongending"));
        assertEquals("", CommonUtils.getFileExtension("README"));
        assertEquals("", CommonUtils.getFileExtension("archive."));
        assertEquals("", CommonUtils.getFileExtension(null));
    }

    @Test
    public void thousandsKeepDecimals() {
        // Commas go only into the integer part, every three digits from the right, and digits
        // after the point stay ungrouped.
        assertEquals("1,234,567", CommonUtils.formatThousands("1234567"));
        assertEquals("1,234.5678", CommonUtils.formatThousands("1234.5678"));
        assertEquals("999", CommonUtils.formatThousands("999"));
        assertEquals("", CommonUtils.formatThousands(""));
    }

    @Test
    public void combinationsAndFactorial() {
        // The first argument is the smaller count, so this is 5 choose 2 and 5 choose 3, both 10.
        // Asking for 3 of 2 gives 0.
        assertEquals(10, CommonUtils.combinations(2, 5));
        assertEquals(10, CommonUtils.combinations(3, 5));
        assertEquals(0, CommonUtils.combinations(3, 2));
        assertEquals(120, CommonUtils.factorial(5));
        // 0! is 1, the usual base case.
        assertEquals(1, CommonUtils.factorial(0));
    }

    @Test
    public void dpAndPxFollowTheDensity() {
        // xhdpi has density 2.0, so 10 dp becomes 20 px and 20 px becomes 10 dp.
        RuntimeEnvironment.setQualifiers("xhdpi");
        assertEquals(20, CommonUtils.dpToPx(context, 10));
        assertEquals(10, CommonUtils.pxToDp(context, 20));
        // A font scale of 1.5 leaves pxToDp unchanged, so it divides by the plain density and not
        // by a font-scaled one.
        RuntimeEnvironment.setFontScale(1.5f);
        assertEquals(10, CommonUtils.pxToDp(context, 20));
    }

    @Test
    public void streamsAndStackTraces() {
        byte[] data = new byte[1500];
        Arrays.fill(data, (byte) 3);
        // A 1500-byte input checks that the stream is read to its end. A null stream gives null,
        // not an empty array.
        assertArrayEquals(data, CommonUtils.readStream(new ByteArrayInputStream(data)));
        assertNull(CommonUtils.readStream(null));

        String trace = CommonUtils.stackTraceToString(new Exception());
        // The text starts with the first frame as class.method( and has no exception header line.
        // Every line ends with a newline, the last one too.
        assertTrue(trace.startsWith(getClass().getName() + ".streamsAndStackTraces("));
        assertTrue(trace.endsWith("\n"));
        assertNull(CommonUtils.stackTraceToString(null));
    }

    @Test
    public void parseDateReadsBeijingTime() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // parseDate reads "yyyy-MM-dd HH:mm:ss" as GMT+8 whatever the default zone is. A leap day
        // checks that the date is not rolled over.
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        assertEquals(format.parse("2024-02-29 13:45:30"), CommonUtils.parseDate("2024-02-29 13:45:30"));
    }

    @Test
    public void splitByCharKeepsEmptyFields() {
        // Unlike String.split, leading and trailing empty fields are kept, so "a,,b," gives four
        // fields.
        assertArrayEquals(new String[] {"a", "", "b", ""}, CommonUtils.splitByChar("a,,b,", ','));
        assertArrayEquals(new String[] {"", "x"}, CommonUtils.splitByChar(",x", ','));
        assertArrayEquals(new String[] {"plain"}, CommonUtils.splitByChar("plain", ','));
    }

    @Test
    public void randomSampleIsASortedSubset() {
        // The origin list is unsorted, so the checks below show the sample is drawn from it and
        // then ordered ascending.
        ArrayList<Integer> origin = new ArrayList<>(Arrays.asList(50, 30, 90, 10, 70));
        ArrayList<Integer> sample = CommonUtils.randomSample(origin, 3);
        assertEquals(3, sample.size());
        assertTrue(origin.containsAll(sample));
        assertTrue(sample.get(0) < sample.get(1) && sample.get(1) < sample.get(2));
        // Asking for more items than the list holds returns the same list, and null gives an empty
        // list.
        assertSame(origin, CommonUtils.randomSample(origin, 6));
        assertTrue(CommonUtils.randomSample(null, 1).isEmpty());
    }

    @Test
    public void preferencesRefuseNullKeysValuesAndContexts() {
        // A missing key reads as empty text. A null context, key or value is refused with false or
        // "" instead of throwing.
        assertTrue(CommonUtils.putPreference(context, "user", "ann"));
        assertEquals("ann", CommonUtils.getPreference(context, "user"));
        assertEquals("", CommonUtils.getPreference(context, "nobody"));
        assertFalse(CommonUtils.putPreference(context, null, "x"));
        assertFalse(CommonUtils.putPreference(context, "user", null));
        assertFalse(CommonUtils.putPreference(null, "user", "x"));
        assertEquals("", CommonUtils.getPreference(context, null));
        assertEquals("", CommonUtils.getPreference(null, "user"));
    }

    @Test
    public void cacheFilesRoundTrip() {
        // Neither call takes a context. A name never written reads as empty text.
        assertTrue(CommonUtils.writeCacheFile("report", "cached text"));
        assertEquals("cached text", CommonUtils.readCacheFile("report"));
        assertEquals("", CommonUtils.readCacheFile("never-written"));
    }
}
