/*
 * Static helpers for formatting epoch milliseconds as a date string at a fixed offset, reading and
 * hashing a raw resource, a position-keyed XOR on characters, hiding the soft keyboard and
 * checking screen density buckets. hashRawResource chains readAllBytes into hashBytes, which hands
 * the finished digest to toHex for the hex text.
 */
package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {

    /**
     * The pattern gives US month abbreviations and a 12-hour clock with AM/PM, and the zone is
     * pinned to GMT+6 whatever the device zone is. For example, 0 becomes "01-Jan-1970 06:00:00
     * AM".
     */
    public static String formatTimestamp(long millis) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(millis);
        SimpleDateFormat formatter = new SimpleDateFormat(
                "dd-MMM-yyyy hh:mm:ss a", Locale.US);
        TimeZone timeZone = TimeZone.getTimeZone("GMT+6");
        formatter.setTimeZone(timeZone);
        return formatter.format(calendar.getTime());
    }

    /**
     * Reads the whole resource into memory before hashing it. Any exception on the way is logged
     * by its message and leaves the empty initial result as the return value.
     */
    public static String hashRawResource(Context context, int resId) {
        String result = "";
        try {
            InputStream stream = context.getResources().openRawResource(resId);
            byte[] buffer = readAllBytes(stream);
            result = hashBytes(buffer);
        } catch (Exception e) {
            Log.e("HashedImageData", e.getMessage());
        }
        return result;
    }

    /**
     * Each character is XORed with its index mod 8, so the key cycles 0 to 7 and applying the
     * method twice gives back the input. For example, "AB" becomes 'A'^0 = 'A' and 'B'^1 = 'C',
     * giving "AC".
     */
    public static String xorDecode(String input) {
        StringBuilder builder = new StringBuilder(input);
        int len = builder.length();
        for (int i = 0; i < len; i++) {
            char c = builder.charAt(i);
            char xored = (char) (i % 8 ^ c);
            builder.setCharAt(i, xored);
        }
        return builder.toString();
    }

    /**
     * Calling digest() completes the hash. Signum 1 makes the bytes a positive number, and
     * toString(16) drops leading zero digits, so the text can be shorter than two characters per
     * digest byte.
     */
    private static String toHex(MessageDigest md) {
        byte[] digest = md.digest();
        return new BigInteger(1, digest).toString(16);
    }

    /**
     * The bytes are decoded as UTF-8 and then re-encoded with getBytes() before hashing. Only an
     * UnsupportedEncodingException returns early, and it returns null.
     */
    public static String hashBytes(byte[] data) {
        String textData = null;
        try {
            textData = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return textData;
        }
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("");
        } catch (NoSuchAlgorithmException e) {
        }
        md.update(textData.getBytes(), 0, textData.length());
        return toHex(md);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns true for any densityDpi outside 120, 160, 240, 320 and 480. For example, 213 or 640
     * gives true, while 320 gives false.
     */
    public static boolean isNonStandardDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int dpi = metrics.densityDpi;
        if (dpi != 120 && dpi != 160 && dpi != 240 && dpi != 320 && dpi != 480) {
            return true;
        }
        return false;
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1. An empty stream yields an empty
     * array, and the stream is left open for the caller.
     */
    public static byte[] readAllBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            int read = stream.read(buffer);
            if (-1 == read) break;
            baos.write(buffer, 0, read);
        }
        return baos.toByteArray();
    }
}
