/*
 * Static helpers for the package: MD5 hex digests, number and string formatting, stream and
 * stack-trace conversion, date parsing, random sampling, Base64, a private preferences store and a
 * prefix-named file cache on external storage. The methods keep no state of their own. The two
 * preference methods share the PREF_NAME store, and the two cache methods share getCacheDirectory
 * and a fixed file-name prefix, so a value written by one is read back by its partner. Many
 * failures are swallowed and turned into a neutral result such as the input, an empty string, null
 * or false, instead of an exception.
 */
package com.netease.mobsecurity.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

public class CommonUtils {
	public static final String TAG = "MobSec";
	/**
	 * Name of the private SharedPreferences file that getPreference and putPreference both open.
	 */
	public static final String PREF_NAME = "isandroid_pref";


    public static void log(String l) {
        Log.i(TAG, l);
    }

    /**
     * Digests the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters. If the digest throws, the input comes back unchanged, so a null input returns
     * null.
     */
    public static String md5Hex(final String s) {
        String v = s;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(s.getBytes());
            v = toHexString(md5.digest());
        } catch (Exception e) { }
        return v;
    }

    /**
     * Same digest as md5Hex with the input's short extension appended, so a name ending in .png
     * gives the 32-character hash followed by .png.
     */
    public static String md5WithExtension(final String s) {
        String v = s;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(s.getBytes());
            v = toHexString(md5.digest()) + CommonUtils.getFileExtension(s);
        } catch (Exception e) { }
        return v;
    }

    /**
     * Takes the text after the last dot, so a.tar.gz gives .gz, and noext gives an empty string.
     * Because split drops trailing empty pieces, file. also gives an empty string.
     */
    public static String getFileExtension(final String s) {
        if (s==null)
            return "";
        String[] fileArray = s.split("\\.");
        if (fileArray == null || fileArray.length <= 1) {
            return "";
        }
        String ext = fileArray[fileArray.length - 1];
        // Only extensions of 1 to 9 characters count: x.verylongext, whose extension has 11
        // characters, yields an empty string.
        if (ext.length() < 10 && ext.length()>=1) {
            return new String("."+ext);
        }
        return "";
    }

    /**
     * Walks the integer part from its last digit backwards and prepends a comma before every third
     * digit. For -1234567.89 the commas go in before 4 and before 1, giving -1,234,567.89.
     */
    public static String formatThousands(final String s) {
        if (CommonUtils.isEmpty(s)) {
            return s;
        }
        String[] seg = s.split("\\.");
        String rs = "";
        if (seg.length > 0) {
            int len = seg[0].length();
            for (int i=0;i<len;i++) {
                // The minus check stops a leading comma when the sign falls on a multiple of
                // three: -123 stays -123 rather than becoming -,123.
                if (i!=0 && i%3==0 && seg[0].charAt(len-1-i) != '-') {
                    rs = "," + rs;
                }
                rs = seg[0].charAt(len-1-i) + rs;
            }
        }
        // Only the first fractional segment is kept, so a string with two dots loses everything
        // after the second one.
        if (seg.length > 1) {
            rs += "." + seg[1];
        }
        return rs;
    }

    /**
     * Integer.toHexString drops leading zeros, so each byte is left-padded to two digits: byte
     * 0x05 becomes 05, not 5.
     */
    private static String toHexString(byte b[]) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            String plainText = Integer.toHexString(0xFF & b[i]);
            while (plainText.length() < 2) {
                plainText = "0" + plainText;
            }
            sb.append(plainText);
        }
        return sb.toString();
    }

    /**
     * Computes n choose k by multiplying from n down to just above the larger of k and n-k, then
     * dividing by the factorial of the smaller one. For k=2 and n=5: l=3 and s=2, so 5*4=20, and
     * 20/2=10.
     */
    public static long combinations(final int k, final int n) {
        if (n < k) return 0;
        long count = 1;
        int l, s;
        if (k > (n-k)) { l = k; s = (n-k); } else { l = (n-k); s = k; }
        for (int i=n;i>l;i--) count *= i;
        count /= CommonUtils.factorial(s);
        return count;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 10 dp gives 27.5+0.5, which truncates to 28.
     */
    public static int dpToPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dp * scale + 0.5f);
    }

    /**
     * Truncates instead of rounding: at density 2.75, 28 px gives 10.18, which becomes 10.
     */
    public static int pxToDp(Context context, int px) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int)(px / scale);
    }

    /**
     * Returns 1 for n of 0 or less, since the loop does not run.
     */
    public static long factorial(final int n) {
        long r = 1;
        for (int i=1;i<=n;i++) {
            r *= i;
        }
        return r;
    }

    /**
     * Collects the whole stream in 512-byte chunks. It returns null for a null stream or on any
     * IOException.
     */
    public static byte[] readStream(InputStream instream) {
        if (instream == null)
            return null;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte buffer[] = new byte[512];
        try {
            int recvLength;
            // Stops at end of stream (-1) and also on a 0-byte read. The stream is not closed
            // here, so the caller owns it.
            while ((recvLength = instream.read(buffer, 0, 512)) > 0) {
                outStream.write(buffer, 0, recvLength);
            }
        } catch (IOException e) {
            return null;
        }
        return outStream.toByteArray();
    }

    public static boolean isEmpty(CharSequence cs) {
        return (cs == null) || (cs.length() ==0);
    }

    /**
     * Joins each frame's toString with a trailing newline. The exception's own message is not
     * included.
     */
    public static String stackTraceToString(Throwable e) {
        if (e == null || e.getStackTrace() == null)
            return null;

        StackTraceElement[] stackTrace = e.getStackTrace();
        String stackTraceString = "";
        for (StackTraceElement element : stackTrace) {
            stackTraceString = stackTraceString + element.toString();
            stackTraceString = stackTraceString + "\n";
        }
        return stackTraceString;
    }


    /**
     * Reads fixed character positions: year 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15 and
     * second 17-18. The separator characters are never checked. A short or non-numeric string
     * throws from substring or parseInt.
     */
    public static Date parseDate(String dateStr) {
        Date retDate = null;
        int year = Integer.parseInt(dateStr.substring(0, 4));
        int month = Integer.parseInt(dateStr.substring(5, 7));
        int day = Integer.parseInt(dateStr.substring(8, 10));
        int hour = Integer.parseInt(dateStr.substring(11, 13));
        int minute = Integer.parseInt(dateStr.substring(14, 16));
        int second = Integer.parseInt(dateStr.substring(17, 19));
        // The fields are read as GMT+8 wall-clock time whatever the device zone is. Clearing
        // MILLISECOND makes equal strings give equal Dates.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DATE, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, 0);
        retDate = cal.getTime();
        return retDate;
    }

    /**
     * Splits on every occurrence and keeps empty fields. With a comma separator, a,,b gives a,
     * empty and b, while a, gives a and an empty trailing field. An empty input gives one empty
     * field.
     */
    public static String[] splitByChar(String inString, int splitChar)
    {
        Vector splitVector = new Vector();
        String nextString = inString;
        int splitIndex = -1;
        while(true) {
            splitIndex = nextString.indexOf(splitChar);
            if(splitIndex > 0) {
                String prevString = nextString.substring(0, splitIndex);
                splitVector.addElement(prevString);
                nextString = nextString.substring(splitIndex + 1);
                continue;
            }
            // -1 means no separator is left and ends the loop. 0 means the separator comes first,
            // which yields an empty field.
            if(splitIndex != 0)
                break;
            splitVector.addElement("");
            nextString = nextString.substring(splitIndex + 1);
        }
        splitVector.addElement(nextString);
        String split[] = new String[splitVector.size()];
        splitVector.copyInto(split);
        return split;
    }

    /**
     * Picks s distinct positions of origin at random and returns their values sorted ascending. A
     * null list gives a new empty list.
     */
    public static ArrayList<Integer> randomSample(final ArrayList<Integer> origin, final int s) {
        if (origin == null)
            return new ArrayList<Integer>();
        int o = origin.size();
        // When more items are requested than exist, the same list object is returned unshuffled
        // and unsorted.
        if (s > o)
            return origin;
        
        Integer[] idxes = new Integer[o];
        for (int i=0;i<idxes.length;i++)
            idxes[i] = i;

        int wall = idxes.length;
        Random random = new Random();
        // Fisher-Yates shuffle of the index array: each slot i is swapped with a random slot from
        // i to the end. The first s indexes then form a uniform sample.
        for (int i=0;i<wall;i++) {
            int rand = random.nextInt(wall-i);
            int temp = idxes[i+rand];
            idxes[i+rand] = idxes[i];
            idxes[i] = temp;
        }

        ArrayList<Integer> sampled = new ArrayList<Integer>();
        for (int i=0;i<s;i++)
            sampled.add(origin.get(idxes[i]));
        // Sorting by value means the result does not keep origin's order.
        Collections.sort(sampled, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                return compareIntegers((Integer)a, (Integer)b);
            }

            public int compareIntegers(final Integer a, final Integer b) {
                if (a < b)
                    return -1;
                else if (a.equals(b))
                    return 0;
                else
                    return 1;
            }
        });
        return sampled;
    }

    /**
     * Base64.DEFAULT breaks lines every 76 characters, and the regex strips those newlines so the
     * result is one line.
     */
    public static String base64Encode(byte[] s) {
        return Base64.encodeToString(s, Base64.DEFAULT).replaceAll("\\\n", "");
    }

    public static byte[] base64Decode(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }

	/**
	 * Returns an empty string for a null key or context, a missing entry, or any exception.
	 * Callers cannot tell a missing key from a stored empty value.
	 */
	public static String getPreference(Context context, String key) {
		if (key == null) {
			return "";
		}
		try {
			if (context == null) {
				return "";
			}
			SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			return preferences.getString(key, "");
		} catch (Exception ex){
			ex.printStackTrace();
			return "";
		}
	}

    /**
     * Refuses null key, value or context. commit writes synchronously, and its success flag is
     * returned.
     */
    public static boolean putPreference(Context context, String key, String value) {
        if (key ==null || value==null) {
            return false;
        }
        try {
            if (context == null) {
                return false;
            }
            SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            return editor.commit();
        } catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Builds perm/syscache/ under external storage and creates it if it is missing, without
     * checking the mkdirs result. The trailing separator lets callers append a file name directly.
     */
    public static String getCacheDirectory() {
        String cacheDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "perm"
                + File.separator + "syscache" + File.separator;
        File file = new File(cacheDir);
        if(!file.exists()){
            file.mkdirs();
        }
        return cacheDir;
    }

    /**
     * Reads the prefixed file written by writeCacheFile and decodes it with the default charset. A
     * missing, empty or unreadable file gives an empty string.
     */
    public static String readCacheFile(String filename) {
        try {
            String dir = getCacheDirectory();
            filename = "CDF12F18_" + filename;
            String filepath = dir + filename;

            try (FileInputStream f = new FileInputStream(filepath)) {
                // available() is used as the file size, and the content is filled by a single read
                // call.
                int available = f.available();
                if (available <= 0)
                    return "";
                byte[] content = new byte[available];
                f.read(content);
                return new String(content);
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Overwrites any existing file of the same prefixed name with the content's default-charset
     * bytes. It returns false on any exception, including a null content.
     */
    public static boolean writeCacheFile(String filename, String content) {
        try {
            String dir = getCacheDirectory();
            filename = "CDF12F18_" + filename;
            String filepath = dir + filename;
            FileOutputStream outputStream = new FileOutputStream(filepath);
            outputStream.write(content.getBytes());
            outputStream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
