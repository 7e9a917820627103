/*
 * Assembles plain-text diagnostic and settings reports and packs IP addresses into byte arrays.
 * buildDiagnosticReport combines app version data, native library versions from CksNativeLibrary
 * and the address tables held in ClientVerifier. buildSettingsReport combines stored preferences,
 * the effective country and network codes, decoded IP lists and device facts. getDnsBytes and
 * toIpBytes both size their result at 4 bytes per address but differ in byte order and in where
 * the addresses come from.
 */
package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.ci.connectdialer.ClientVerifier;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;

import java.util.List;

public class DiagnosticInfo
{
	public static String buildDiagnosticReport(Context context)
	{
		// When getInstance yields null, each library version field reads "null" instead of calling
		// into the library.
		CksNativeLibrary library = CksNativeLibrary.getInstance();
		String diagnosticInfo = "";
		int i;

		diagnosticInfo += "" + DialerUtils.getVersionName(context) +"\n";
		diagnosticInfo += "\nApplication version code : " + DialerUtils.getVersionCode(context) +"\n";
		diagnosticInfo += "\nApplication Build time : " + AppUtils.formatTimestamp(1564379955872L) +"\n";
		diagnosticInfo += "\nTarget SDK : " + context.getApplicationInfo().targetSdkVersion +"\n";

		diagnosticInfo += "\nComponent version : " + ((library != null)? library.GetComponentVersion() : "null") +"\n";

		diagnosticInfo += "\nDialer ID : 1002\n";
		diagnosticInfo += "\nAuth Protocol version : " + ((library != null)? library.GetAuthProtocolVersion() : "null") +"\n";
		diagnosticInfo += "\nVPN Protocol version : " + ((library != null)? library.GetVpnProtocolVersion() : "null") +"\n";

		diagnosticInfo += "\nAuth Domains : \n";
		String numberedList = "";
		// Entries are numbered from 1, each domain being an entry of ClientVerifier.encodedStrings
		// passed through DialerUtils.xorTransform.
		for(i=0; i < ClientVerifier.encodedStrings.length; i++)
			numberedList += (i+1) +". "+DialerUtils.xorTransform("", ClientVerifier.encodedStrings[i]) +"\n";
		diagnosticInfo += numberedList + "\n";

		diagnosticInfo += "\nDNS IP list : \n";
		numberedList = "";
		// codeTable holds addresses as ints, printed through intToIpString.
		for(i=0; i < ClientVerifier.codeTable.length; i++)
			numberedList += (i+1) +". "+ DialerUtils.intToIpString(ClientVerifier.codeTable[i]) +"\n";
		diagnosticInfo += numberedList +"\n";
		return diagnosticInfo;
	}

	/**
	 * Concatenates each codeTable entry as little-endian bytes; the offset advances by each
	 * conversion's length.
	 */
	public static byte[] getDnsBytes()
	{
		int offset = 0;
		byte[] bytes = new byte[4*ClientVerifier.codeTable.length];
		for(int i=0; i < ClientVerifier.codeTable.length; i++)
		{
			byte[] ipBytes = DialerUtils.intToLittleEndianBytes(ClientVerifier.codeTable[i]);
			System.arraycopy(ipBytes, 0, bytes, offset, ipBytes.length);
			offset += ipBytes.length;
		}
		return bytes;
	}

	/**
	 * Resolves each host string to an int and packs it big-endian in input order, unlike the
	 * little-endian layout of getDnsBytes.
	 */
	public static byte[] toIpBytes(String[] ips)
	{
		int offset = 0;
		byte[] bytes = new byte[4*ips.length];
		for(String ip: ips)
		{
			byte[] ipBytes = DialerUtils.intToBigEndianBytes(DialerUtils.resolveHostToInt(ip));
			System.arraycopy(ipBytes, 0, bytes, offset, ipBytes.length);
			offset += ipBytes.length;
		}
		return bytes;
	}

	public static String buildSettingsReport(Context context)
	{
		CksNativeLibrary library = CksNativeLibrary.getInstance();
		// The report opens with the stored opcode, 0 when unset, with no label.
		String settingsReport = PreferenceUtils.getIntPref(context, DialerPreferences.opcode, 0) +"\n";
		settingsReport += "\nUsername : " + PreferenceUtils.getStringPref(context, DialerPreferences.username, "") + "\n";

		String mcc, mnc;

		// Codes overridden in DialerController take precedence over those read from the device.
		if(DialerController.mccMncOverridden)
		{
			mcc = DialerController.mcc;
			mnc = DialerController.mnc;
		}
		else
		{
			mcc = DialerUtils.getMobileCountryCode(context);
			mnc = DialerUtils.getMobileNetworkCode(context);
		}

		settingsReport += "" + mcc +"\n";
		settingsReport += "" + mnc+ "\n";

		// Each of the three lists is stored as Base64, decoded to bytes, split into address
		// strings by bytesToIpList and numbered from 1; the VPN list is appended without a
		// heading.
		byte[] ipBytes = Base64.decode(PreferenceUtils.getStringPref(context,  DialerPreferences.authIpList, ""), Base64.DEFAULT);
		List<String> ips = DialerUtils.bytesToIpList(ipBytes);
		String numberedList = "";
		for(int i=0; i < ips.size(); i++)
			numberedList += (i+1) +". "+ ips.get(i) +"\n";
		settingsReport += "\nAuth IP list : \n" + numberedList + "\n";

		ipBytes = Base64.decode(PreferenceUtils.getStringPref(context, DialerPreferences.vpnIpList, ""), Base64.DEFAULT);
		ips = DialerUtils.bytesToIpList(ipBytes);
		numberedList = "";
		for(int i=0; i < ips.size(); i++)
			numberedList += (i+1) +". "+ ips.get(i) +"\n";
		settingsReport += "" + numberedList + "\n";

		ipBytes = Base64.decode(PreferenceUtils.getStringPref(context, DialerPreferences.dnsIpList, ""), Base64.DEFAULT);
		ips = DialerUtils.bytesToIpList(ipBytes);
		numberedList = "";
		for(int i=0; i < ips.size(); i++)
			numberedList += (i+1) +". "+ ips.get(i) +"\n";
		settingsReport += "\nDNS IP list : \n" + numberedList + "\n";

		settingsReport += "\nOperating System : Android " + Build.VERSION.RELEASE + "\n";
		settingsReport += "\nDevice model : " + Build.MODEL + "\n";
		settingsReport += "\nRooted : " + RootChecker.isRooted() + "\n";
		return settingsReport;
	}
}
