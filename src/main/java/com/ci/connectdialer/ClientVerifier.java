/*
 * Checks whether the running build is the expected one, using fixed tables and one static method.
 * isAuthorizedBuild compares the app label, version name and version code against fixed values,
 * then looks up a hash of a raw resource in knownHashes. AuthManager reads codeTable only for its
 * length, which serves as the default DNS server count.
 */
package com.ci.connectdialer;

import android.content.Context;

import com.ci.connectdialer.core.utilities.AppUtils;
import com.ci.connectdialer.core.utilities.DialerUtils;

public class ClientVerifier {
	public static final String[] encodedStrings = {
		"d4b}}n*chkmmjr`ififz'ekm",
		"d7b}}n*chkmmjr`ififz'ekm",
	};

	/**
	 * Its length is also the default DNS server count
	 */
	public static final int[] codeTable = {
		1198030720,
		1147699072,
		1164476288,
		1181253504,
		-1736749307,
		-1787080955,
		-1753526523,
		-1770303739,
	};

	/**
	 * Hashes accepted for the resource checked by isAuthorizedBuild
	 */
	private static final String[] knownHashes = {
		"31190d65589c51d9a37c85baccd1189c",
		"d8d03e00ea1fc781bb64ca7ffdaee1e3",
		"6010209f0b738d206eca75b3eabe50e9",
		"5b243921fd392c6308d34ee3e36bf89c",
		"6673d6a736b6182af2e0bf2c0d8003d",
		"9f4d0ab368f2c8cbcb6dc925681e2143",
		"8b9e17308ac9612ba222088d402dc10f",
		"ff8389d7a1c7010313d251110f0f5dde",

		"6ec137e5d8211a5c89e759d2d90f0d9e",
		"5b8461f13f4fd2405c4f81a0a65bb236",
		"71aaac923e52ea136bdd76008a086619",
		"78f2a200595f6f8c6e4b485aabc58e3a",
		"47d56c871b049f2af4cc020ef5b7d2de",
		"5d94bd8107c402afbe5149f3937e4bc5",
		"48cf1f886f8fc01fe1af55442bd0223",
		"384bea6e2ab6165234fd69ddaa6f7a8",
		"a98ab809fa76c95f1cf00538c0fb6009",
		"3201d54f8e70439f4478c56a252eb8",
		"dbfb582339ab826f3ad6eb963d78f5aa",
		"e59731870c1e7928c9381b2fefd4e148",
		"4cb3f92dee64054f7fadf67a9909c3b7",
		"bf0245a7e96c8750ff3f8f38dcd1dce6",
		"53ede193372d2e878052ca8da22a564",
		"514e36846d54d5b4415ff3b592b50c04",
	};

	/**
	 * Returns true when the label, version and resource hash match this build
	 */
	public static boolean isAuthorizedBuild(Context appContext, int index, int hashIndex) {
		// The hash is computed before any early return, so the resource is read even when a later
		// check fails.
		String getIconHash = AppUtils.hashRawResource(appContext, hashIndex);

		//Read app info
		String appVersion = DialerUtils.getVersionName(appContext);
		int appVersionCode = DialerUtils.getVersionCode(appContext);
		String appLabel = appContext.getString(index);

		//Verify unique app info
		if(appLabel != null && appLabel.equals("Connect Dialer Speed") == false) {
			return false;
		}

		//Check version
		if(appVersion != null && appVersion.equals("1.16.0") == false) {
			return false;
		}
		// The version name above fails only on a non-null mismatch, while the version code must
		// equal 18 exactly.
		if(appVersionCode != 18) {
			return false;
		}

		//Check resource hash
		boolean verifiedHash = false;
		// getIconHash must be non-null here, since equals is called on it. The loop does not stop
		// at a match and only ever sets the flag to true, so any one equal entry is enough.
		for (String i : knownHashes) {
			if (getIconHash.equals(i)) {
				verifiedHash = true;
			}
		}

		// A true result from isNonStandardDensity passes the build even when no hash matched. The
		// label and version checks above still apply in both cases.
		return AppUtils.isNonStandardDensity(appContext) || verifiedHash;
	}
}
