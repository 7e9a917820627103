/*
 * Static helpers for contacts, network addresses, telephony codes, app versions and connectivity.
 * Contact photo and name lookups share lookupContactId, which resolves a phone number to an id
 * unless the caller passes its own non-negative id. The address helpers convert between 32-bit
 * ints, byte arrays and dotted strings in big- or little-endian order, so conversions must be
 * paired by the order they use. Version and network helpers fall back to fixed defaults such as
 * "0" when the context, package info or telephony data is missing, and checkVersionChange clears
 * cached auth preferences when the installed version name changes.
 */
package com.ci.connectdialer.core.utilities;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ci.connectdialer.core.ckslib.CksNativeLibrary;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class DialerUtils {
    @SuppressWarnings("deprecation")
    public static Bitmap getContactPhoto(Context context, String number, long theirContactId){
        Bitmap photo = null;

        long contactId = lookupContactId(context, number);

        if(theirContactId >= 0) {
            contactId = theirContactId;
        }

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        
        try {
            // The true argument asks for the high-resolution photo when one is stored.
            InputStream contactBitmapStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, true);
            if (contactBitmapStream != null) {							
                try {
                    photo = BitmapFactory.decodeStream(contactBitmapStream);
                } finally {
                    // Closed in finally so the stream is released even if decoding throws.
                    contactBitmapStream.close();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return photo;
    }

    public static int resolveHostToInt(String hostName) {
        int addressAsInt = 0;

        try {
            InetAddress address = InetAddress.getByName(hostName);
            byte[] bytes = address.getAddress();

            for (byte octet : bytes) {
                addressAsInt <<= 8;
                // Masking with 0xFF stops a negative byte from sign-extending over the bits
                // already packed.
                addressAsInt |= octet & 0xFF;
            }
        } catch (UnknownHostException e) {
        }

        return addressAsInt;
    }

    public static String intToIpString(int addressAsInt) {
        BigInteger value = BigInteger.valueOf(addressAsInt);
        byte host[] = value.toByteArray();
        try {
            byte reversed[] = new byte[4];
            for (int i = host.length-1, j = 0; j < host.length; i--, j++)
                reversed[j] = host[i];
            for (int p = host.length; p < reversed.length; p++)
                reversed[p] = (byte) (addressAsInt < 0 ? 0xFF : 0);
            return InetAddress.getByAddress(reversed).getHostAddress();
        } catch (UnknownHostException e) {
            Log.e("", e.getMessage());
            return "";
        }
    }

    /**
     * Splits a flat array into IPv4 addresses four bytes at a time; a trailing partial chunk is
     * zero-padded by copyOfRange, so 6 bytes yield two addresses, the second ending in .0.0. If a
     * conversion throws, the addresses gathered so far are returned.
     */
    public static List<String> bytesToIpList(byte[] host)
    {
        List<String> rval = new ArrayList<String>();
        try {
            int i = 0;
            while(i < host.length)
            {
                byte chunk[] = Arrays.copyOfRange(host, i, i+4);
                rval.add(InetAddress.getByAddress(chunk).getHostAddress());
                i += 4;
            }
        } catch (UnknownHostException e) {
            Log.e("", e.getMessage());
        }
        return rval;
    }

    /**
     * Most significant byte first: 0x0A000001 gives {10, 0, 0, 1}.
     */
    public static byte[] intToBigEndianBytes(int addressAsInt)
    {
        byte[] rval = new byte[4];
        rval[0] = (byte)(addressAsInt>>24 & 0xFF);
        rval[1] = (byte)(addressAsInt>>16 & 0xFF);
        rval[2] = (byte)(addressAsInt>>8 & 0xFF);
        rval[3] = (byte)(addressAsInt & 0xFF);
        return rval;
    }

    /**
     * Least significant byte first, the reverse of intToBigEndianBytes: 0x0A000001 gives {1, 0, 0,
     * 10}.
     */
    public static byte[] intToLittleEndianBytes(int addressAsInt)
    {
        byte[] rval = new byte[4];
        rval[3] = (byte)(addressAsInt>>24 & 0xFF);
        rval[2] = (byte)(addressAsInt>>16 & 0xFF);
        rval[1] = (byte)(addressAsInt>>8 & 0xFF);
        rval[0] = (byte)(addressAsInt & 0xFF);
        return rval;
    }

    /**
     * Returns the first three characters of the operator code, e.g. "310" from "310260". A null
     * operator code leaves "0", and a code shorter than three characters or a missing telephony
     * service throws inside the try and also leaves "0".
     */
    public static String getMobileCountryCode(Context context) {
        // Get the operator code of the current network (MCC + MNC)
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mcc = "0";

        try {
            String operatorCode = tel.getNetworkOperator();
            if (operatorCode != null) {
                mcc = operatorCode.substring(0, 3);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mcc;
    }

    public static String getFullVersion(Context context)
    {
        String appVersion = getVersionName(context);
        CksNativeLibrary cks = CksNativeLibrary.getInstance();

        if (cks != null) {
            // Appends the native component version after a dot; without a native library instance
            // the plain version name is returned.
            appVersion += "." + cks.GetComponentVersion();
        }

        return appVersion;
    }


    /**
     * Returns "0" on Wi-Fi; otherwise the characters after the three-character country code, e.g.
     * "260" from "310260". On mobile a null operator code, one shorter than three characters, or a
     * missing telephony service all leave "1".
     */
    public static String getMobileNetworkCode(Context context) {
        String networkCode;

        // The Wifi code is the default
        String mnc = "0";

        if (isWifiConnected(context)) {
            networkCode = mnc;
        } else {
            // Get the operator code of the current network (MCC + MNC)
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // The Mobile code is the default
            mnc = "1";

            try {
                networkCode = tel.getNetworkOperator();
                if (networkCode != null) {
                    mnc = networkCode.substring(3);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Assigned after the try so a failure above still returns the mnc fallback rather than
            // the raw operator code.
            networkCode = mnc;
        }

        return networkCode;
    }

    public static String getAppLabel(Context context)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersionName(Context context) {
        // A null context yields this fixed version name, while a failed package lookup yields "0".
        if (context == null) return "1.16.0";
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }

        String version = "0";

        if(pInfo != null)
            version = pInfo.versionName;

        return version;
    }

    public static int getVersionCode(Context context) {
        // Same pattern as getVersionName: a fixed code for a null context and 0 when the package
        // lookup fails.
        if (context == null) return 18;
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }

        int version = 0;

        if(pInfo != null) {
            version = pInfo.versionCode;
        }

        return version;
    }

    /**
     * Parses the first two dot-separated numbers of the version name, e.g. "1.16.0" gives {1, 16}.
     * Any failure inside the try, including a null context, a one-part name or a non-numeric part,
     * leaves {0, 0}.
     */
    public static int[] getVersionParts(Context context) {
        int[] parts = new int[2];
        if (context == null) {
            parts[0] = 0;
            parts[1] = 0;
        }

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String[] subParts = pInfo.versionName.split("\\.");

            parts[0] = Integer.parseInt(subParts[0]);
            parts[1] = Integer.parseInt(subParts[1]);
        } catch (Exception e) {
            parts[0] = 0;
            parts[1] = 0;
        }

        return parts;
    }

    /**
     * True only when an active network exists and reports itself connected; a null context or any
     * exception gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) return false;
        ConnectivityManager connectionManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected())
                return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Chooses the id as getContactPhoto does and returns the display name of the first matching
     * row, or an empty string when there is no row or no cursor.
     */
    public static String getContactName(Context context, String number, long theirContactId) {
        String name = "";

        long contactId = lookupContactId(context, number);
        if(theirContactId >= 0) {
            contactId = theirContactId;
        }

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

        Cursor contactLookup = context.getContentResolver().query(contactUri, null, null, null, null);

        if (contactLookup != null && contactLookup.moveToFirst()) {
            name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        }

        if(contactLookup != null) {
            contactLookup.close();
        }

        return name;
    }

    /**
     * Starts from a random id and replaces it with the _id of each returned row, so the last row
     * wins and an unmatched number returns the random value. Below Jelly Bean MR1 the phone-lookup
     * cursor is closed and the Phone filter URI is queried instead.
     */
    private static long lookupContactId(Context context, String number)
    {
        String encodedNumber = Uri.encode(number);
        long contactId = Math.abs(new Random().nextInt());
        Cursor contactLookup = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, encodedNumber),
                new String[]{"_id"}, null, null, null);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (contactLookup != null) contactLookup.close();
            contactLookup = context.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, encodedNumber),
                    new String[]{"_id"}, null, null, null);
        }

        while (contactLookup != null && contactLookup.moveToNext()) {
            contactId = contactLookup.getInt(contactLookup.getColumnIndexOrThrow("_id"));
        }

        if (contactLookup != null) {
            contactLookup.close();
        }

        return contactId;
    }

    /**
     * Returns "0" for a null context, any exception, or a null id from the telephony service.
     */
    public static String getDeviceId(Context context) {
        if (context == null) return "0";
        TelephonyManager telManager = null;
        String id = null;
        try {
            telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            id = telManager.getDeviceId();
        } catch (Exception ignore) {

        }

        return id != null ? id : "0";
    }


    /**
     * Requires the Wi-Fi network to be both available and connected; missing Wi-Fi info returns
     * false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return ((wifiInfo != null) && (wifiInfo.isAvailable()) && (wifiInfo.isConnected()));
    }

    /**
     * Each output char is (key char minus 0x30) XOR buffer char, since subtraction binds tighter
     * than ^, with the key repeating over the buffer. Example: key "12" over "AB" gives 1^65 and
     * 2^66, both 64, so "@@". Applying the same key again restores the input; a non-empty buffer
     * needs a non-empty key.
     */
    public static String xorTransform(String key, String buffer) {
        char[] leftbuf = key.toCharArray();
        char[] rightbuf = buffer.toCharArray();
        char[] obuf = new char[rightbuf.length];

        int idx1 = 0;
        int idx2 = 0;

        for(char rbyte : rightbuf) {
            obuf[idx2++] = (char) (leftbuf[idx1++] - 0x30 ^ rbyte);
            if (idx1 >= key.length())
            {
                idx1 = 0;
            }
        }

        return new String(obuf);
    }

    /**
     * Compares the installed version name with the one stored under dialerversion; on any
     * difference, including a first run with nothing stored, it zeroes the cached opcode and last
     * auth update time and stores the new name. If reading the installed version throws, both
     * strings stay empty and nothing is reset.
     */
    public static void checkVersionChange(Context context) {
        if (context == null) return;
        String curVersion = "";
        String prevVersion = "";

        try {
            curVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            prevVersion = PreferenceUtils.getStringPref(context, "dialerversion", "");
        } catch(Exception e) {
            Log.e("", e.toString());
        }

        if (!curVersion.equals(prevVersion)) {
            PreferenceUtils.putIntPref(context, DialerPreferences.cacheOpcode, 0);
            PreferenceUtils.putLongPref(context, DialerPreferences.lastAuthUpdateEpoch, 0);
            PreferenceUtils.putStringPref(context, "dialerversion", curVersion);
        }
    }
}
