/*
 * Keeps the app's settings in the default SharedPreferences, mostly through PreferenceUtils, and
 * holds process-wide runtime flags as static fields. Each stored account is one string under
 * accountKeyPrefix plus the account name, parsed by DialerStatusInfo. saveAccount copies an
 * account into the flat active-account keys, which readCurrentAccount and hasProfile read back.
 * The server-config savers write each address or port list as a count key plus a Base64 list key,
 * and rotateAccount removes those keys so the next save starts from nothing. isVersionNewer
 * compares dotted version strings part by part against the installed version name.
 */
package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's preference keys, its runtime flags and the account store, over PreferenceUtils
 * (default SharedPreferences). Byte lists are kept Base64 encoded, the way AuthManager reads them.
 */
public class DialerPreferences {

    /**
     * Declared from no connectivity to full, so ordinal() and compareTo follow that order.
     */
    public enum ConnectivityState {
        Connectivity_None,
        Connectivity_Limited,
        Connectivity_Selected,
        Connectivity_Full
    }

    // Active account
    public static final String username = "username";
    public static final String password = "password";
    public static final String phoneNumber = "phoneNumber";
    public static final String opcode = "opcode";
    public static final String accountName = "accountName";
    public static final String accountKeyPrefix = "accountKeyPrefix";
    public static final String accountKeySet = "accountKeySet";
    public static final String encryptedPassword = "encryptedPassword";
    /**
     * Private keys: within this class only saveAccount writes them, from the values the
     * DialerStatusInfo carries.
     */
    private static final String customAuthIp = "auth_ip_1";
    private static final String customDnsIp = "dns_ip_custom";

    // Server settings handed over by the engine
    public static final String authIpCount = "authIpCount";
    public static final String authIpList = "authIpList";
    public static final String authDomainResolved = "authDomainResolved";
    public static final String dnsIpCount = "dnsIpCount";
    public static final String dnsIpList = "dnsIpList";
    public static final String dnsVersionReceived = "dnsVersionReceived";
    public static final String reportIpCount = "reportIpCount";
    public static final String reportIpList = "reportIpList";
    public static final String vpnIpCount = "vpnIpCount";
    public static final String vpnIpList = "vpnIpList";
    public static final String vpnPortUdpCount = "vpnPortUdpCount";
    public static final String vpnPortUdpList = "vpnPortUdpList";
    public static final String vpnPortTcpCount = "vpnPortTcpCount";
    public static final String vpnPortTcpList = "vpnPortTcpList";
    public static final String vpnPortTlsCount = "vpnPortTlsCount";
    public static final String vpnPortTlsList = "vpnPortTlsList";
    public static final String vpnPortHttpdCount = "vpnPortHttpdCount";
    public static final String vpnPortHttpdList = "vpnPortHttpdList";
    public static final String httpdHandshakeSupported = "httpdHandshakeSupported";
    public static final String frontDomain = "frontDomain";
    public static final String subDomain = "subDomain";
    public static final String appDomain = "appDomain";
    public static final String cacheOpcode = "cacheOpcode";
    public static final String lastAuthUpdateEpoch = "lastAuthUpdateEpoch";
    public static final String lastAuthenticationTime = "lastAuthenticationTime";
    public static final String successProtocol = "successProtocol";

    // Dialer information
    public static final String dialerProfileId = "dialerProfileId";
    public static final String dialerName = "dialerName";
    public static final String dialerIvr = "dialerIvr";
    public static final String dialerFooter = "dialerFooter";
    public static final String dialerBalanceUrl = "dialerBalanceUrl";
    public static final String dialerContactName = "dialerContactName";
    public static final String dialerContactNumber = "dialerContactNumber";
    public static final String dialerContactId = "dialerContactId";

    // Settings
    public static final String forceUpdate = "forceUpdate";
    public static final String ignoreSilence = "ignoreSilence";
    /**
     * Read and written only through isEchoCancellationEnabled and setEchoCancellation, which keep
     * the static echoCancellationEnabled in step with it.
     */
    private static final String echoCancellation = "echoCancellation";
    /**
     * Read by getLastDialerVersionUpdate, which falls back to "" when nothing is stored.
     */
    private static final String lastDialerVersionUpdate = "lastdialerversionupdate";

    // Runtime flags
    public static boolean authenticating = false;
    public static boolean autoRedial = true;
    public static boolean loopBackEnabled = false;
    public static boolean echoCancellationEnabled = false;
    public static boolean sipEnabled = true;
    public static boolean vpnEnabled = false;
    public static long lastActivityEpoch = 0L;
    public static int lastQueuedIndex = -1;
    public static String lastDialedNumber = "";

    /**
     * Each call returns a new editor, and changes only stick once commit or apply runs on that
     * same editor, so rotateAccount keeps one editor for all its removes.
     */
    private static SharedPreferences.Editor editor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    /**
     * When nothing is stored, a new empty set is returned. SharedPreferences requires that the
     * returned set not be changed in place, and callers here only read it.
     */
    private static Set<String> getAccountKeys(Context context) {
        Set<String> keys = PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet(accountKeySet, null);
        return keys == null ? new HashSet<String>() : keys;
    }

    /**
     * The count and the list are two separate preferences, so a null list stores "" alongside
     * whatever count was passed. For example, count 2 with 8 bytes stores 2 and 12 Base64
     * characters plus the trailing newline that Base64.DEFAULT adds.
     */
    private static void putByteList(Context context, String countKey, String listKey,
                                    int count, byte[] list) {
        PreferenceUtils.putIntPref(context, countKey, count);
        PreferenceUtils.putStringPref(context, listKey,
                list == null ? "" : Base64.encodeToString(list, Base64.DEFAULT));
    }

    /**
     * The account stored under accountKeyPrefix + name; an unknown name gives an empty account.
     */
    public static DialerStatusInfo loadAccount(Context context, String name) {
        // The key is the name appended raw, so account "Account 1" is read from the key
        // "accountKeyPrefixAccount 1".
        return DialerStatusInfo.parse(PreferenceUtils.getStringPref(context,
                accountKeyPrefix + name, ""));
    }

    /**
     * With no active name stored, the lookup uses the bare key "accountKeyPrefix".
     */
    public static DialerStatusInfo readCurrentAccount(Context context) {
        return loadAccount(context, PreferenceUtils.getStringPref(context, accountName, ""));
    }

    /**
     * Makes the account the active one. The password stays encoded as the account holds it, which is
     * how AuthManager reads it back.
     */
    public static void saveAccount(Context context, DialerStatusInfo info) {
        // Only the flat active-account keys are written. The per-account entry under
        // accountKeyPrefix and the accountKeySet are left as they are.
        PreferenceUtils.putStringPref(context, accountName, info.getAccountName());
        PreferenceUtils.putIntPref(context, opcode, info.getCode());
        PreferenceUtils.putStringPref(context, username, info.getUsername());
        PreferenceUtils.putStringPref(context, password, info.getPassword());
        PreferenceUtils.putStringPref(context, phoneNumber, info.getPhoneNumber());
        PreferenceUtils.putStringPref(context, customAuthIp, info.getCustomAuthIp());
        PreferenceUtils.putStringPref(context, customDnsIp, info.getCustomDnsIp());
    }

    /**
     * True when an active account with a username exists.
     */
    public static boolean hasProfile(Context context) {
        // A stored empty username counts as no profile, the same as a missing one.
        String user = PreferenceUtils.getStringPref(context, username, "");
        return user != null && user.length() > 0;
    }

    /**
     * A name no stored account uses yet: "Account 1", "Account 2", ...
     */
    public static String getNewAccountName(Context context) {
        // Starts at the set size plus one and counts up past any taken key. Set entries are full
        // keys including the prefix, which is what contains checks against. For example, with keys
        // for "Account 1" and "Account 3" the size is 2, n=3 is taken, and "Account 4" is
        // returned.
        Set<String> keys = getAccountKeys(context);
        int n = keys.size() + 1;
        while (keys.contains(accountKeyPrefix + "Account " + n)) {
            n++;
        }
        return "Account " + n;
    }

    /**
     * Writes every stored account back without its custom auth and DNS addresses, which last
     * only for the session.
     */
    public static void reencodeAllAccounts(Context context) {
        // Every entry in accountKeySet is a full preference key holding one account string.
        for (String key : getAccountKeys(context)) {
            String value = PreferenceUtils.getStringPref(context, key, "");
            // Missing or empty entries are skipped, so they are not rewritten as an empty account.
            if (value != null && value.length() > 0) {
                PreferenceUtils.putStringPref(context, key,
                        DialerStatusInfo.parseBasic(value).toString());
            }
        }
    }

    /**
     * Drops the cached server settings, so the next authentication starts fresh.
     */
    public static void rotateAccount(Context context) {
        // A null context returns without touching anything.
        if (context == null) return;
        // Only server settings are listed here. The account keys, the dialer texts,
        // lastAuthenticationTime and successProtocol survive.
        String[] keys = { authIpCount, authIpList, authDomainResolved, dnsIpCount, dnsIpList,
                dnsVersionReceived, reportIpCount, reportIpList, vpnIpCount, vpnIpList,
                vpnPortUdpCount, vpnPortUdpList, vpnPortTcpCount, vpnPortTcpList,
                vpnPortTlsCount, vpnPortTlsList, vpnPortHttpdCount, vpnPortHttpdList,
                httpdHandshakeSupported, frontDomain, subDomain, appDomain, cacheOpcode,
                lastAuthUpdateEpoch };
        SharedPreferences.Editor e = editor(context);
        for (String key : keys) {
            e.remove(key);
        }
        // commit writes synchronously, so all removals land in one write before the method
        // returns.
        e.commit();
    }

    public static void clearPreferences(Context context) {
        if (context == null) return;
        // clear() wipes every key in the default preferences, including stored accounts and
        // accountKeySet. The static runtime flags keep their values.
        editor(context).clear().commit();
    }

    /**
     * RegistrationCompleted: the auth servers, the report servers and the time of this
     * authentication.
     */
    public static void saveAuthConfig(Context context, byte[] sessionKey, int sessionKeyLength,
                                      byte[] serverAddress, int serverCount, byte[] reportAddress,
                                      int reportCount, boolean enableReporting, int keepAliveTime,
                                      boolean enableTls, String domain, boolean authDomainReachable) {
        putByteList(context, authIpCount, authIpList, serverCount, serverAddress);
        putByteList(context, reportIpCount, reportIpList, reportCount, reportAddress);
        // Wall-clock milliseconds, so the value moves if the device clock is changed.
        PreferenceUtils.putLongPref(context, lastAuthenticationTime, System.currentTimeMillis());
    }

    /**
     * The values come in the order setCachedAttributes hands them back: vpn addresses, udp, tcp
     * and tls ports, httpd support, three domains, httpd ports, then the dialer texts.
     */
    public static void saveServerConfigCached(Context context, int vpnCount, byte[] vpnIps,
                                              int udpCount, byte[] udpPorts, int tcpCount,
                                              byte[] tcpPorts, int tlsCount, byte[] tlsPorts,
                                              boolean httpdSupported, String front, String sub,
                                              String app, int httpdCount, byte[] httpdPorts,
                                              String profileId, String name, String ivr,
                                              String footer, String language, String iso,
                                              long timestamp) {
        // A null list from the engine is stored as "" next to the given count.
        putByteList(context, vpnIpCount, vpnIpList, vpnCount, vpnIps);
        putByteList(context, vpnPortUdpCount, vpnPortUdpList, udpCount, udpPorts);
        putByteList(context, vpnPortTcpCount, vpnPortTcpList, tcpCount, tcpPorts);
        putByteList(context, vpnPortTlsCount, vpnPortTlsList, tlsCount, tlsPorts);
        putByteList(context, vpnPortHttpdCount, vpnPortHttpdList, httpdCount, httpdPorts);
        PreferenceUtils.putBooleanPref(context, httpdHandshakeSupported, httpdSupported);
        // the domains are kept encoded; AuthManager decodes them with xorDecode
        PreferenceUtils.putStringPref(context, frontDomain, AppUtils.xorDecode(front == null ? "" : front));
        PreferenceUtils.putStringPref(context, subDomain, AppUtils.xorDecode(sub == null ? "" : sub));
        PreferenceUtils.putStringPref(context, appDomain, AppUtils.xorDecode(app == null ? "" : app));
        PreferenceUtils.putStringPref(context, dialerProfileId, profileId);
        PreferenceUtils.putStringPref(context, dialerName, name);
        PreferenceUtils.putStringPref(context, dialerIvr, ivr);
        PreferenceUtils.putStringPref(context, dialerFooter, footer);
        // Takes the caller's timestamp, not the current time.
        PreferenceUtils.putLongPref(context, lastAuthUpdateEpoch, timestamp);
    }

    /**
     * As saveServerConfigCached, plus the DNS servers received by this version and the new auth
     * servers.
     */
    public static void saveFullServerConfig(Context context, int vpnCount, byte[] vpnIps,
                                            int udpCount, byte[] udpPorts, int tcpCount,
                                            byte[] tcpPorts, int tlsCount, byte[] tlsPorts,
                                            boolean httpdSupported, String front, String sub,
                                            String app, int httpdCount, byte[] httpdPorts,
                                            String profileId, String name, String ivr,
                                            long timestamp, int dnsCount, byte[] dnsIps,
                                            int authCount, byte[] authIps, String footer,
                                            String language, String iso) {
        // The cached part is written first, then DNS and auth. The auth list from this call
        // therefore replaces any that saveAuthConfig stored.
        saveServerConfigCached(context, vpnCount, vpnIps, udpCount, udpPorts, tcpCount, tcpPorts,
                tlsCount, tlsPorts, httpdSupported, front, sub, app, httpdCount, httpdPorts,
                profileId, name, ivr, footer, language, iso, timestamp);
        putByteList(context, dnsIpCount, dnsIpList, dnsCount, dnsIps);
        // Records the installed versionName at the moment the DNS list arrived.
        PreferenceUtils.putStringPref(context, dnsVersionReceived, DialerUtils.getVersionName(context));
        putByteList(context, authIpCount, authIpList, authCount, authIps);
    }

    public static void saveReportAddress(Context context, byte[] address, int count) {
        // The address comes before the count here, the reverse of putByteList's order.
        putByteList(context, reportIpCount, reportIpList, count, address);
    }

    /**
     * The dialer's name and its "|"-separated footer lines.
     */
    public static void saveDialerInformation(Context context, String name, String version,
                                             String footer, long timestamp) {
        // The footer is stored as one string; splitting it on "|" is left to readers.
        // lastAuthUpdateEpoch is shared with saveServerConfigCached, so whichever runs last wins.
        PreferenceUtils.putStringPref(context, dialerName, name);
        PreferenceUtils.putStringPref(context, dialerFooter, footer);
        PreferenceUtils.putLongPref(context, lastAuthUpdateEpoch, timestamp);
    }

    /**
     * The last dialled contact, put back by DialpadController.restoreNumber.
     */
    public static void saveBalanceContact(Context context, String name, String number, long id) {
        PreferenceUtils.putStringPref(context, dialerContactName, name);
        PreferenceUtils.putStringPref(context, dialerContactNumber, number);
        PreferenceUtils.putLongPref(context, dialerContactId, id);
    }

    public static boolean isEchoCancellationEnabled(Context context) {
        // Each read refreshes the static flag from storage, with false when nothing is stored.
        echoCancellationEnabled = PreferenceUtils.getBooleanPref(context, echoCancellation, false);
        return echoCancellationEnabled;
    }

    public static void setEchoCancellation(Context context, boolean on) {
        PreferenceUtils.putBooleanPref(context, echoCancellation, on);
        echoCancellationEnabled = on;
    }

    /**
     * Whether version (such as "1.17.0") is newer than the installed versionName; null or an
     * unreadable version is not newer.
     */
    public static boolean isVersionNewer(Context context, String version) {
        // Missing parts count as 0. For example, "1.17.0" against installed "1.16.3" is equal at
        // 1, then 17>16 gives true, while "1.2" against "1.2.0" ends equal and gives false.
        if (version == null) return false;
        try {
            // Only the given version is trimmed; the installed version name is split as it is.
            String[] latest = version.trim().split("\\.");
            String[] installed = DialerUtils.getVersionName(context).split("\\.");
            for (int i = 0; i < Math.max(latest.length, installed.length); i++) {
                int latestPart = i < latest.length ? Integer.parseInt(latest[i]) : 0;
                int installedPart = i < installed.length ? Integer.parseInt(installed[i]) : 0;
                if (latestPart != installedPart) {
                    return latestPart > installedPart;
                }
            }
        } catch (Exception e) {
            return false;
        }
        // Equal versions are not newer.
        return false;
    }

    /**
     * An update needs the dialog until it has been shown once for that version.
     */
    public static boolean isVersionUpdateNeeded(Context context, String version) {
        // With nothing stored, the comparison is against "", so any non-empty version needs the
        // dialog until that key holds it.
        return version != null && !version.equals(getLastDialerVersionUpdate(context));
    }

    public static boolean isUpdateAvailable(Context context) {
        // With nothing stored, "" splits into one empty part and parseInt fails, so no update is
        // reported.
        return isVersionNewer(context, getLastDialerVersionUpdate(context));
    }

    public static String getLastDialerVersionUpdate(Context context) {
        return PreferenceUtils.getStringPref(context, lastDialerVersionUpdate, "");
    }
}
