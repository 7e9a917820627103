/*
 * Fetches the account balance. When the native library supplies an all-ASCII balance URL, it is
 * saved and queried over HTTP on a new thread. The number is pulled from the reply, formatted to
 * two decimals and handed back to the library. Any other URL reply starts a timer that asks the
 * library for the URL again every two seconds, stopping after two requests. The timers and
 * requestCount are shared state that cancelTimers resets together.
 */
package com.ci.connectdialer.core.account;

import android.util.Log;

import com.ci.connectdialer.core.ckslib.BalanceListener;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.DialerPreferences;
import com.ci.connectdialer.core.utilities.PreferenceUtils;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BalanceManager implements BalanceListener {

	private Timer pollTimer;
	private Timer requestTimer;

	private int requestCount = 0;

	public synchronized void cancelTimers() {
		requestCount = 0;
		if(pollTimer != null) {
			pollTimer.cancel();
			pollTimer.purge();
			pollTimer = null;
		}
		if(requestTimer != null) {
			requestTimer.cancel();
			requestTimer.purge();
			requestTimer = null;
		}
	}

	@Override
	public synchronized void onBalanceUrlResponse(String response) {
		cancelTimers();

		if (response.matches("\\A\\p{ASCII}*\\z")) {
			PreferenceUtils.putStringPref(CksTabService.getAppContext(),
				DialerPreferences.dialerBalanceUrl, response);
			new BalanceQueryThread().start();
		} else {
			pollTimer = new Timer();
			pollTimer.scheduleAtFixedRate(new BalanceTask(), 0, 2000);
		}
	}

	@Override
	public void onBalanceURLRequestTimeout() {

	}

	private class BalanceTask extends TimerTask {

		@Override
		public void run() {
			CksNativeLibrary.getInstance().RequestBalanceUrl();
			++requestCount;

			// requestCount carries across runs. The first run is at 0 ms with a 2000 ms period, so
			// the request at 2000 ms makes the count 2 and cancels the timer.
			if(requestCount >= 2 && pollTimer != null) {
				cancelTimers();
			}
		}
	}

	private class BalanceQueryThread extends Thread {

		@Override
		public void run() {
			// When no URL was saved, the fallback is the DialerPreferences.lastDialedNumber value
			// passed as the default.
			String dialerUrl = PreferenceUtils.getStringPref(CksTabService.getAppContext(),
				DialerPreferences.dialerBalanceUrl, DialerPreferences.lastDialedNumber);

			String pin = PreferenceUtils.getStringPref(CksTabService.getAppContext(), DialerPreferences.username, "");

			// The request is made only when the URL holds a <pin> placeholder and a username is
			// stored. The username replaces every <pin>.
			if(dialerUrl != null && dialerUrl.contains("<pin>") && !pin.equals("")) {
				dialerUrl = dialerUrl.replace("<pin>", pin);
				try {
					String response = EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(dialerUrl)).getEntity());

					// Replies of 20 characters or more are ignored. The first number found
					// replaces the reply, so "Balance: 12.5" gives 12.5 and is sent as "12.50".
					// With no number, parseDouble of the raw text throws and the error is only
					// logged.
					if(response != null && response.length() < 20) {

						Pattern pattern = Pattern.compile("[-+]?\\d*\\.?\\d+([eE][-+]?\\d+)?");
						Matcher matcher = pattern.matcher(response);

						double numericBalance = 0.00;
						if(matcher.find()) {
							response = matcher.group();
						}
						numericBalance = Double.parseDouble(response);

						DecimalFormat df = new DecimalFormat("0.00");
						String formatBalance = df.format(numericBalance);
						CksNativeLibrary.getInstance().receivedBalance(formatBalance);
					}
				} catch(Exception e) {
					Log.e("", e.toString());
				}
			}
		}
	}
}
