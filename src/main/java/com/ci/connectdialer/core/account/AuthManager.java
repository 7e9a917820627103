/*
 * Drives authentication against a native library. It gathers network identity, stored credentials
 * and server addresses from preferences, pushes them into the library and asks it to connect. Work
 * starts through scheduleAuth, which runs runAuthentication on a new background thread after an
 * optional delay. runAuthentication calls detectNetwork, fetchAuthIps, refreshNetworkIdentity,
 * pushCredentials and pushAddresses in that order. The library calls back through the
 * AuthResponseListener methods to store resolved addresses, replay cached settings or trigger a
 * retry, which reschedules after four seconds with the cache skipped. The mcc and mnc fields are
 * static and shared, and serverCount and hasServerAddress decide whether addresses are looked up
 * again.
 */
package com.ci.connectdialer.core.account;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.ci.connectdialer.ClientVerifier;
import com.ci.connectdialer.core.ckslib.AuthResponseListener;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.utilities.AppUtils;
import com.ci.connectdialer.core.utilities.ConnectivityChecker;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.DiagnosticInfo;
import com.ci.connectdialer.core.utilities.DialerController;
import com.ci.connectdialer.core.utilities.DialerPreferences;
import com.ci.connectdialer.core.utilities.DialerUtils;
import com.ci.connectdialer.core.utilities.PreferenceUtils;
import com.ci.connectdialer.core.utilities.RootChecker;
import com.telrerix.DialerState;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.regex.Pattern;

public class AuthManager implements AuthResponseListener {

	/**
	 * Read from preferences in refreshNetworkIdentity and sent with the credentials. When the
	 * library reports new auth settings, it is saved as the cache opcode.
	 */
	private int opcode;
	/**
	 * Set by scheduleRetry and resumeFromCache. pushCredentials reads it once and clears it, so
	 * only the next credential push ignores the cached opcode and timestamp.
	 */
	private boolean skipCache = false;
	private CksNativeLibrary nativeLibrary;

	/**
	 * Holds the latest scheduled auth thread. scheduleAuth interrupts it and replaces it with a
	 * new one.
	 */
	private Thread authThread = null;
	/**
	 * Written by refreshNetworkIdentity and RegistrationCompleted. detectNetwork resets it to "0",
	 * and runAuthentication treats "0" in mnc as no known network code.
	 */
	public static String mcc = "0";
	public static String mnc = "0";
	public static boolean newAuthSettings = false;
	public static boolean settingsLoaded = true;
	public static boolean authSettingsPending = false;

	private static AuthStateListener stateListener;

	/**
	 * The auth address count that pushAddresses sends, unless a custom DNS setting or a cleared
	 * cache zeroes it for that push.
	 */
	private int serverCount = 0;
	/**
	 * While false, fetchAuthIps looks up auth servers through DNS, but only when connectivity is
	 * full.
	 */
	private boolean hasServerAddress = false;

	private DialerPreferences.ConnectivityState connectivityType =
		DialerPreferences.ConnectivityState.Connectivity_None;
	private boolean authPending = false;

	public static AuthStateListener getStateListener() {
		return stateListener;
	}

	/**
	 * Registers this as the library's auth listener and loads the stored auth server count
	 */
	public AuthManager(CksNativeLibrary lib) {
		// The library may be null. Then no listener is registered, and scheduleAuth and
		// UseCachedAuthSettings return early.
		nativeLibrary = lib;

		if(nativeLibrary != null) {
			nativeLibrary.addAuthResponseListener(this);
		}

		// A stored count above zero lets addresses saved by an earlier run be reused, so the first
		// auth skips the DNS lookup.
		serverCount = PreferenceUtils.getIntPref(CksTabService.getAppContext(),
			DialerPreferences.authIpCount, 0);

		if (serverCount > 0) {
			hasServerAddress = true;
		} else {
			hasServerAddress = false;
		}
	}

	public static void setStateListener(AuthStateListener listener) {
		stateListener = listener;
	}

	private void scheduleAuth(final int delay) {
		if(nativeLibrary == null)
			return;

		// Interrupting the earlier thread first keeps two scheduled auths from both waiting out
		// their delay.
		cancelAuthThread();

		// With no network, the library is told about a connection error and nothing is scheduled;
		// a later retry or restart is needed.
		if (!DialerUtils.isNetworkConnected(CksTabService.getAppContext())) {
			nativeLibrary.UpdateDialerState(DialerState.EConnectionError.getCode(),
				"You are offline!");
			return;
		}

		// Without a stored profile there is nothing to authenticate, so the call returns silently.
		if (!DialerPreferences.hasProfile(CksTabService.getAppContext())) {
			return;
		}

		authThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (delay > 0) {
						// An interrupt during this sleep throws, is logged, and skips
						// runAuthentication. This is how cancelAuthThread drops a pending retry.
						Thread.sleep(delay);
					}

					runAuthentication();

				} catch(Exception e) {
					Log.e("",e.toString());
				}
			}
		});

		authThread.start();
	}

	/**
	 * Synchronized so that a thread that was interrupted after its sleep still runs the steps one
	 * at a time with any newer thread. The order matters: detectNetwork sets connectivityType,
	 * which fetchAuthIps reads, and mcc and mnc are refreshed before pushCredentials sends them.
	 */
	private synchronized void runAuthentication() {
		detectNetwork();
		fetchAuthIps();
		refreshNetworkIdentity();
		pushCredentials();
		pushAddresses();
		// Connects when RootChecker.isRooted() is false, when mnc is "0", or when a reconnect is
		// forced. In the remaining case, credentials and addresses are pushed but no connect is
		// requested.
		if(!RootChecker.isRooted() || mnc.equals("0") || DialerController.forceReconnect) {
			nativeLibrary.connectAuthServer();
		}
	}

	private boolean refreshNetworkIdentity() {
		opcode = PreferenceUtils.getIntPref(CksTabService.getAppContext(),
			DialerPreferences.opcode, 0);
		int cacheOpcode = PreferenceUtils.getIntPref(CksTabService.getAppContext(),
			DialerPreferences.cacheOpcode, 0);

		settingsLoaded = true;

		// An override from DialerController replaces the values read from the device and also
		// clears newAuthSettings.
		if(DialerController.mccMncOverridden) {
			mcc = DialerController.mcc;
			mnc = DialerController.mnc;
			newAuthSettings = false;
		} else {
			mcc = DialerUtils.getMobileCountryCode(CksTabService.getAppContext());
			mnc = DialerUtils.getMobileNetworkCode(CksTabService.getAppContext());
		}

		//auto redial is turned off for any known mcc other than 424
		if(!mcc.equalsIgnoreCase("424") && DialerPreferences.autoRedial && !mcc.equals("0")) {
			// Example: an mcc of 424 or "0" leaves autoRedial untouched, while "602" turns it off
			// and notifies the listener. Later calls skip this block because autoRedial is then
			// false.
			DialerPreferences.autoRedial = false;
			if(stateListener != null) {
				stateListener.onNetworkChanged();
			}
		}

		Log.d("Authentication", "final mcc mnc: " + mcc + ", " + mnc);

		// The listener is called on the auth thread, not the main thread.
		if(stateListener != null) {
			stateListener.onIdentityLoaded();
		}

		return true;
	}

	private void pushCredentials() {
		int previousVpnIpCount = PreferenceUtils.getIntPref(CksTabService.getAppContext(),
			DialerPreferences.vpnIpCount, 0);
		int cacheOpcode = 0;
		long lastAuthUpdate = 0L;

		// The cached opcode and last update time are sent only when skipCache is false and at
		// least one VPN address was stored. Otherwise both go as zero.
		if(skipCache || previousVpnIpCount <= 0) {
			//auth using new connection
		} else {
			cacheOpcode = PreferenceUtils.getIntPref(CksTabService.getAppContext(),
				DialerPreferences.cacheOpcode, 0);
			lastAuthUpdate = PreferenceUtils.getLongPref(CksTabService.getAppContext(),
				DialerPreferences.lastAuthUpdateEpoch, 0);
		}
		// Cleared here so the skip applies to one push only, even when the push then returns early
		// because credentials are missing.
		skipCache = false;

		String username = PreferenceUtils.getStringPref(CksTabService.getAppContext(),
			DialerPreferences.username, "");
		String password = AppUtils.xorDecode(PreferenceUtils.getStringPref(CksTabService.getAppContext(),
			DialerPreferences.password, ""));
		String phone = PreferenceUtils.getStringPref(CksTabService.getAppContext(),
			DialerPreferences.phoneNumber, "");

		// Missing credentials end the push before the library gets them. runAuthentication still
		// goes on to push addresses and may connect.
		if(username == null || username.length() == 0 || password == null ||
			password.length() == 0) {
			return;
		}

		boolean useLocalMobileDataCapability = false;
		boolean cacheAllowed = false;

		int[] versionParts = DialerUtils.getVersionParts(CksTabService.getAppContext());
		int successProtocol = PreferenceUtils.getIntPref(CksTabService.getAppContext(),
			DialerPreferences.successProtocol, 0);

		String proxyIdentity = DialerUtils.getDeviceId(CksTabService.getAppContext()) + "-" +
			CksTabService.getAppContext().getPackageName();

		// Custom DNS drops the cached opcode and is also reported to the library as custom auth.
		if(DialerController.customDnsEnabled) {
			cacheOpcode = 0;
		}
		boolean customAuthEnabled = (DialerController.customAuthEnabled ||
			DialerController.customDnsEnabled);

		// versionParts needs at least two entries. connectivityType is sent by its enum ordinal,
		// so reordering ConnectivityState changes the value the library receives.
		nativeLibrary.setCredentials(1002, "2", Build.VERSION.RELEASE,
			Build.MODEL, proxyIdentity, mcc, mnc, opcode, username, password,
			phone, cacheOpcode, lastAuthUpdate,
			versionParts[0], versionParts[1], DialerUtils.getFullVersion(CksTabService.getAppContext()),
			connectivityType.ordinal(), newAuthSettings, successProtocol,
			DialerController.mccMncOverridden, customAuthEnabled, cacheAllowed);

		useLocalMobileDataCapability = DialerPreferences.sipEnabled;

		nativeLibrary.setPlatinumOpcode(0);
	}

	private void pushAddresses() {
		byte authIps[] = new byte[0];
		int authIpCount = serverCount;
		// A non-empty custom auth address replaces the stored list with a single entry and a count
		// of 1.
		if(DialerController.customAuthEnabled) {
			String[] ipv4 = new String[1];
			ipv4[0] = PreferenceUtils.getStringPref(CksTabService.getAppContext(), "auth_ip_1", "");
			if(ipv4[0] != null && ipv4[0].length() > 0) {
				authIps = DiagnosticInfo.toIpBytes(ipv4);
				authIpCount = 1;
			}
		} else {
			String authIpList = PreferenceUtils.getStringPref(CksTabService.getAppContext(),
				DialerPreferences.authIpList, "");
			// storeAuthIpList writes four bytes per address into this Base64 list. The list is
			// decoded only when the count is positive.
			if (authIpCount > 0 && authIpList != null && authIpList.length() > 0) {
				authIps = Base64.decode(authIpList, Base64.DEFAULT);
			}
		}

		byte dnsIps[] = new byte[0];
		int dnsIpCount = 0;
		// Custom DNS sends at most one DNS address and zeroes the auth count for this push.
		if(DialerController.customDnsEnabled) {
			String[] ipv4 = new String[1];
			ipv4[0] = PreferenceUtils.getStringPref(CksTabService.getAppContext(), "dns_ip_custom", "");
			if(ipv4[0] == null || ipv4[0].length() <= 0) {
				dnsIpCount = 0;
			} else {
				dnsIps = DiagnosticInfo.toIpBytes(ipv4);
				dnsIpCount = 1;
			}
			authIpCount = 0;
		} else {
			// The stored DNS list is used only if it was saved for this exact version name.
			// Example: a list saved under "1.15.0" while running "1.16.0" falls back to the
			// built-in DNS bytes, with the count set to codeTable.length, which is 8.
			dnsIpCount = PreferenceUtils.getIntPref(CksTabService.getAppContext(),
				DialerPreferences.dnsIpCount, ClientVerifier.codeTable.length);
			String dnsIpList = PreferenceUtils.getStringPref(CksTabService.getAppContext(),
				DialerPreferences.dnsIpList, "");
			String dnsAppReceived = PreferenceUtils.getStringPref(CksTabService.getAppContext(),
				DialerPreferences.dnsVersionReceived, "");
			boolean useList = DialerUtils.getVersionName(CksTabService.getAppContext()).equals(dnsAppReceived);
			if(dnsIpList == null || dnsIpList.length() <= 0 || !useList) {
				dnsIpCount = ClientVerifier.codeTable.length;
				dnsIps = DiagnosticInfo.getDnsBytes();
			} else {
				dnsIps = Base64.decode(dnsIpList, Base64.DEFAULT);
			}
		}

		int reportIpCount = PreferenceUtils.getIntPref(CksTabService.getAppContext(),
			DialerPreferences.reportIpCount, 0);
		String reportIpList = PreferenceUtils.getStringPref(CksTabService.getAppContext(),
			DialerPreferences.reportIpList, "");

		byte[] reportIps = new byte[0];
		if (reportIpList != null && reportIpList.length() > 0) {
			reportIps = Base64.decode(reportIpList, Base64.DEFAULT);
		}

		// A cleared cache drops the auth addresses for this one push and resets the flag, so the
		// next push sends the stored count again.
		if(DialerController.cacheCleared) {
			DialerController.cacheCleared = false;
			authIpCount = 0;
		}
		nativeLibrary.SetAddresses(authIpCount, authIps, dnsIpCount, dnsIps);
	}

	public static boolean isValidIpv4(String ip) {
		final Pattern PATTERN;
		final String IPV4_PATTERN = "^" +
			"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
			"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
			"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
			"([01]?\\d\\d?|2[0-4]\\d|25[0-5])" + "$";
		PATTERN = Pattern.compile(IPV4_PATTERN);
		return PATTERN.matcher(ip).matches();
	}

	/**
	 * Only interrupts the thread. A thread already inside runAuthentication runs on to the end.
	 */
	private void cancelAuthThread() {
		try {
			if(authThread != null) {
				authThread.interrupt();
				authThread = null;
			}
		} catch(Exception e) {
			Log.e("",e.toString());
		}
	}

	@Override
	public void ReRegister() {
		scheduleAuth(0);
	}

	@Override
	public void RegistrationCompleted(byte[] serverIps, int serverIpCount,
		String mcc, String mnc)
	{
		// Updates memory only; nothing is saved to preferences and serverIps is not kept. The
		// assignments through this write the static mcc and mnc shared by all instances.
		serverCount = serverIpCount;
		this.mcc = mcc;
		this.mnc = mnc;
	}

	@Override
	public void StoreServerAddress(byte[] serverIps, int serverCount) {
		// An empty list or a zero count is still saved, but does not mark the auth domain as
		// resolved.
		PreferenceUtils.putIntPref(CksTabService.getAppContext(), DialerPreferences.authIpCount, serverCount);
		this.serverCount = serverCount;
		String list = Base64.encodeToString(serverIps, Base64.DEFAULT);
		PreferenceUtils.putStringPref(CksTabService.getAppContext(), DialerPreferences.authIpList, list);
		if(serverCount > 0 && serverIps != null && serverIps.length > 0) {
			PreferenceUtils.putBooleanPref(CksTabService.getAppContext(), DialerPreferences.authDomainResolved, true);
			nativeLibrary.SetAuthDomainResolved(true);
		}
	}

	@Override
	public void onReady() {
	}

	@Override
	public void StoreReportAddress(byte[] reportIps, int reportServerCount) {

	}

	@Override
	public void UpdateDialerInformation() {
		nativeLibrary.UpdateDialerState(DialerState.ERegistered.getCode(), "");
	}

	/**
	 * Replays the VPN addresses, ports, domains and dialer profile saved earlier into the library
	 * in one call. Each list is stored as Base64 and decoded here, so a missing entry gives an
	 * empty array and a count of 0. The domain strings go through AppUtils.xorDecode, like the
	 * password.
	 */
	@Override
	public void UseCachedAuthSettings() {
		if(nativeLibrary == null)	return;

		int vpnIpCount = PreferenceUtils.getIntPref(CksTabService.getAppContext(), DialerPreferences.vpnIpCount, 0);
		String vpnIpListStr = PreferenceUtils.getStringPref(CksTabService.getAppContext(), DialerPreferences.vpnIpList, "");
		byte vpnIpList[] = Base64.decode(vpnIpListStr, Base64.DEFAULT);

		int vpnPortUdpCount = PreferenceUtils.getIntPref(CksTabService.getAppContext(), DialerPreferences.vpnPortUdpCount, 0);
		String vpnPortUdpListStr = PreferenceUtils.getStringPref(CksTabService.getAppContext(),
			DialerPreferences.vpnPortUdpList, "");
		byte vpnPortUdpList[] = Base64.decode(vpnPortUdpListStr, Base64.DEFAULT);

		int vpnPortTcpCount = PreferenceUtils.getIntPref(CksTabService.getAppContext(), DialerPreferences.vpnPortTcpCount, 0);
		String vpnPortTcpListStr = PreferenceUtils.getStringPref(CksTabService.getAppContext(),
			DialerPreferences.vpnPortTcpList, "");
		byte vpnPortTcpList[] = Base64.decode(vpnPortTcpListStr, Base64.DEFAULT);

		int vpnPortTlsCount = PreferenceUtils.getIntPref(CksTabService.getAppContext(), DialerPreferences.vpnPortTlsCount, 0);
		String vpnPortTlsListStr = PreferenceUtils.getStringPref(CksTabService.getAppContext(), DialerPreferences.vpnPortTlsList, "");
		byte vpnPortTlsList[] = Base64.decode(vpnPortTlsListStr, Base64.DEFAULT);

		boolean httpdHandshakeSupported = PreferenceUtils.getBooleanPref(CksTabService.getAppContext(),
			DialerPreferences.httpdHandshakeSupported, false);
		int vpnPortHttpdCount = PreferenceUtils.getIntPref(CksTabService.getAppContext(), DialerPreferences.vpnPortHttpdCount, 0);
		String vpnPortHttpdListStr = PreferenceUtils.getStringPref(CksTabService.getAppContext(), DialerPreferences.vpnPortHttpdList, "");
		byte vpnPortHttpdList[] = Base64.decode(vpnPortHttpdListStr, Base64.DEFAULT);

		String frontDomain = AppUtils.xorDecode(PreferenceUtils.getStringPref(CksTabService.getAppContext(), DialerPreferences.frontDomain, ""));
		String subDomain = AppUtils.xorDecode(PreferenceUtils.getStringPref(CksTabService.getAppContext(), DialerPreferences.subDomain, ""));
		String appDomain = AppUtils.xorDecode(PreferenceUtils.getStringPref(CksTabService.getAppContext(), DialerPreferences.appDomain, ""));

		Context context = CksTabService.getAppContext();
		String cachedProfile = PreferenceUtils.getStringPref(context, DialerPreferences.dialerProfileId, "");
		String cachedName = PreferenceUtils.getStringPref(context, DialerPreferences.dialerName, "");
		String cachedIvr = PreferenceUtils.getStringPref(context, DialerPreferences.dialerIvr, "");
		String cachedFooter = PreferenceUtils.getStringPref(context, DialerPreferences.dialerFooter, "");

		nativeLibrary.setCachedAttributes(vpnIpCount, vpnIpList, vpnPortUdpCount, vpnPortUdpList, vpnPortTcpCount,
			vpnPortTcpList, vpnPortTlsCount, vpnPortTlsList, httpdHandshakeSupported, vpnPortHttpdCount,
			vpnPortHttpdList, frontDomain, subDomain, appDomain, cachedProfile, cachedName, cachedIvr, cachedFooter);
	}

	/**
	 * Resolves each host to an int and writes it with DataOutputStream.writeInt, so each address
	 * takes four bytes. For example, two hosts give an 8-byte list and a count of 2.
	 */
	public void storeAuthIpList(List<String> authServers) {
		Log.d("Authentication", "Auth ip list: " + authServers.toString());

		int[] serverIps = new int[authServers.size()];
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
		int serverCount = 0;

		// An exception ends the loop; the bytes written so far are kept and saved.
		try {
			int currIp;
			for(int i=0;i<authServers.size();++i){
				serverIps[i] = DialerUtils.resolveHostToInt(authServers.get(i));
				currIp = DialerUtils.resolveHostToInt(authServers.get(i));
				dataOutputStream.writeInt(currIp);
			}
		} catch(Exception e) {
			Log.e("",e.toString());
		}

		byte[] resolvedIpList = byteOutputStream.toByteArray();
		// The count is the size of the input list, not the number of addresses written.
		serverCount = serverIps.length;

		PreferenceUtils.putIntPref(CksTabService.getAppContext(), DialerPreferences.authIpCount, serverCount);
		this.serverCount = serverCount;
		String list = Base64.encodeToString(resolvedIpList, Base64.DEFAULT);
		PreferenceUtils.putStringPref(CksTabService.getAppContext(), DialerPreferences.authIpList, list);
		hasServerAddress = true;
	}

	@Override
	public void authenticationTimeOut() {
		// Forgetting the addresses in memory makes the next fetchAuthIps look them up through DNS
		// when connectivity is full. The stored list is left in preferences.
		serverCount = 0;
		hasServerAddress = false;
		scheduleRetry();
	}

	@Override
	public void reAuthenticate() {
		// Unlike a timeout or void result, this retries with the known addresses kept.
		scheduleRetry();
	}

	@Override
	public void authenticationVoid() {
		serverCount = 0;
		hasServerAddress = false;
		scheduleRetry();
	}

	public void detectNetwork() {
		// Runs only while DialerPreferences.authenticating is false and then sets it. Later calls
		// leave mcc, mnc and connectivityType as they are until something else clears the flag.
		if(DialerPreferences.authenticating == false)
		{
			mcc = "0";
			mnc = "0";

			Log.d("Authentication", "detecting network");

			nativeLibrary.UpdateDialerState(DialerState.EAuthenticating.getCode(), "");
			connectivityType = ConnectivityChecker.checkConnectivity();
			Log.i("Authentication", "Connectivity Type: " + connectivityType.toString());
			DialerPreferences.authenticating = true;
		}
	}

	public void fetchAuthIps() {
		// When the DNS lookup returns nothing, hasServerAddress stays false, so the next run tries
		// again.
		if(hasServerAddress == false && connectivityType ==
			DialerPreferences.ConnectivityState.Connectivity_Full)
		{
			nativeLibrary.UpdateDialerState(DialerState.EAuthenticating.getCode(), "");

			List<String> authServers = ConnectivityChecker.getAuthServersFromDns();

			if(authServers.size() > 0) {
				storeAuthIpList(authServers);
			}
		}
	}

	public void detachListener() {
		if(nativeLibrary != null) {
			nativeLibrary.addAuthResponseListener(null);
		}
	}

	public void scheduleRetry() {
		// Retries after 4000 ms, with the cached opcode ignored on the next credential push.
		skipCache = true;
		authPending = false;
		scheduleAuth(4000);
	}

	public void restartAuth() {
		cancelAuthThread();
		scheduleAuth(0);
	}

	public void resumeFromCache() {
		// Reloads the stored count, so addresses saved earlier by StoreServerAddress or
		// storeAuthIpList are reused instead of fetched. The auth starts with no delay.
		serverCount = PreferenceUtils.getIntPref(CksTabService.getAppContext(), DialerPreferences.authIpCount, 0);
		hasServerAddress = (serverCount > 0)? true : false;
		skipCache = true;
		authPending = false;
		scheduleAuth(0);
	}

	@Override
	public void usingNewAuthSettings(int newAuthServerCount, byte[] serverIps) {
		// Saves the opcode sent with this auth so a later cached push sends it back. The new count
		// is kept in memory only, and serverIps is not stored.
		PreferenceUtils.putIntPref(CksTabService.getAppContext(), DialerPreferences.cacheOpcode, opcode);
		serverCount = newAuthServerCount;
		newAuthSettings = true;
		authSettingsPending = false;
	}

	public interface AuthStateListener {
		void onIdentityLoaded();
		void onNetworkChanged();
	}
}
