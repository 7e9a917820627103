/*
 * Probes network reachability, looks up server addresses through Google's DNS-over-HTTPS JSON API,
 * and runs background tasks for a store version lookup, a single domain lookup and a diagnostic
 * report. checkConnectivity submits two ReachabilityProbe callables to a short-lived pool, waits
 * up to seven seconds, then reads each probe's flag. getAuthServersFromDns does the same with two
 * HttpFetcher callables and then parses their JSON bodies. The AsyncTask subclasses do their
 * network work in doInBackground and hand the result to a listener, callback or dialog on the main
 * thread; DiagnosticsTask calls checkConnectivity from its background thread.
 */
package com.ci.connectdialer.core.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.ci.connectdialer.ClientVerifier;
import com.ci.connectdialer.core.account.AuthManager;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class ConnectivityChecker {
    private static String cachedStatus = "0";
    private static String cachedCountryCode = "";

    /**
     * Returns Full when Google connects in the first or second round. It returns Selected when
     * Google fails both rounds but Facebook connected in either round, and Limited when both fail
     * or an exception escapes. For example, Google failing twice while Facebook connected in round
     * one returns Connectivity_Selected.
     */
    public static DialerPreferences.ConnectivityState checkConnectivity() {
        try {
            ReachabilityProbe facebook = new ReachabilityProbe("https://www.facebook.com");
            ReachabilityProbe google = new ReachabilityProbe("https://www.google.com");

            ExecutorService executor = Executors.newFixedThreadPool(2);
            executor.submit(facebook);
            executor.submit(google);
            // shutdown refuses new submissions but lets both probes run, and awaitTermination
            // blocks for at most 7000 ms. A probe still running after that is read as unreachable,
            // because its flag starts false and is only set once connect returns.
            executor.shutdown();
            executor.awaitTermination(7000, TimeUnit.MILLISECONDS);

            if (!google.isReachable()) {
                // Retry google, and facebook too when it failed the first round
                boolean facebookAvailable = facebook.isReachable();
                // A new probe starts with reachable false, so only the retry's outcome decides the
                // result.
                google = new ReachabilityProbe("https://www.google.com");
                // The pool size matches the number of probes resubmitted: one when Facebook
                // already connected, two when it must be retried as well.
                executor = facebookAvailable ? Executors.newFixedThreadPool(1) : Executors.newFixedThreadPool(2);
                if (!facebookAvailable) {
                    executor.submit(facebook = new ReachabilityProbe("https://www.facebook.com"));
                }
                executor.submit(google);
                executor.shutdown();
                executor.awaitTermination(7000, TimeUnit.MILLISECONDS);
                if (!google.isReachable()) {
                    if (facebookAvailable || (facebook != null && facebook.isReachable())) {
                        return DialerPreferences.ConnectivityState.Connectivity_Selected;
                    }

                    return DialerPreferences.ConnectivityState.Connectivity_Limited;
                } else if (facebookAvailable) {
                    return DialerPreferences.ConnectivityState.Connectivity_Full;
                } else {
                    return DialerPreferences.ConnectivityState.Connectivity_Full;
                }
            } else {
                return DialerPreferences.ConnectivityState.Connectivity_Full;
            }
        } catch (Exception e) {
            Log.d("Connectivity-check", e.toString());
            return DialerPreferences.ConnectivityState.Connectivity_Limited;
        }
    }


    // Resolves both configured host names through Google's DNS-over-HTTPS API and collects the answer records
    public static List<String> getAuthServersFromDns() {
        // Answers from the first host come before those of the second. If parsing the first
        // response throws, the catch only logs, so the list comes back empty or partly filled.
        List<String> dnsData = new ArrayList<>();
        try {
            // Both host names come from DialerUtils.xorTransform applied to entries 0 and 1 of
            // ClientVerifier.encodedStrings. They are appended to the query without a type
            // parameter, so the service's default record type is asked for.
            String firstHost = DialerUtils.xorTransform("", ClientVerifier.encodedStrings[0]);
            String secondHost = DialerUtils.xorTransform("", ClientVerifier.encodedStrings[1]);
            String firstQuery = "https://dns.google.com/resolve?name=" + firstHost;
            String secondQuery = "https://dns.google.com/resolve?name=" + secondHost;

            HttpFetcher firstFetcher = new HttpFetcher(firstQuery);
            HttpFetcher secondFetcher = new HttpFetcher(secondQuery);

            ExecutorService executor = Executors.newFixedThreadPool(2);
            executor.submit(firstFetcher);
            executor.submit(secondFetcher);
            executor.shutdown();
            // The ten-second wait covers both fetchers together. An empty body is skipped below,
            // while a body cut off mid-read makes JSONObject throw and ends collection.
            executor.awaitTermination(10, TimeUnit.SECONDS);

            String firstResponse;
            String secondResponse;

            firstResponse = firstFetcher.getContent();
            if (firstResponse != null && !firstResponse.isEmpty()) {
                JSONObject jsonResponse = new JSONObject(firstResponse);
                // optJSONArray yields null when the reply has no Answer field, for example a name
                // with no records, and the loop condition stops at once in that case. Each
                // record's data text is added unchanged.
                JSONArray answerArray = jsonResponse.optJSONArray("Answer");
                for (int i = 0; answerArray != null && i < answerArray.length(); i++) {
                    JSONObject answerObj = answerArray.getJSONObject(i);
                    String data = answerObj.getString("data");
                    dnsData.add(data);

                }
            }

            secondResponse = secondFetcher.getContent();
            if (secondResponse != null && !secondResponse.isEmpty()) {
                JSONObject jsonResponse = new JSONObject(secondResponse);
                JSONArray answerArray = jsonResponse.optJSONArray("Answer");
                for (int j = 0; answerArray != null && j < answerArray.length(); j++) {
                    JSONObject answerObj = answerArray.getJSONObject(j);
                    String data = answerObj.getString("data");
                    dnsData.add(data);
                }
            }

        } catch (Exception e) {
            Log.e("CountryCodeFromIP", e.toString());
        }
        return dnsData;
    }


    /**
     * Records whether URLConnection.connect to its URL succeeded within 7000 ms. call always
     * returns null; the caller reads the outcome through isReachable after the executor has
     * finished.
     */
    public static class ReachabilityProbe implements Callable<Object> {

        private String url;
        private boolean reachable = false;

        public ReachabilityProbe(String targetUrl) {
            url = targetUrl;
        }

        public synchronized boolean isReachable() {
            return reachable;
        }

        @Override
        public Object call() {
            try {
                URL urlObj = new URL(url);
                URLConnection connection = urlObj.openConnection();
                connection.setConnectTimeout(7000);
                // connect opens the connection without reading a response, so any server that
                // accepts it counts as reachable, whatever HTTP status it would return.
                connection.connect();
                reachable = true;
            } catch (Exception e) {
                reachable = false;
            }
            return null;
        }
    }

    /**
     * Reads the whole body of its URL into content, joining lines without their line breaks. On
     * failure, content keeps whatever was read before the error, starting from the empty string.
     */
    public static class HttpFetcher implements Callable<Object> {

        private String url;
        private boolean success;
        private String content = "";

        public HttpFetcher(String targetUrl) {
            url = targetUrl;
            success = false;
        }

        public synchronized String getContent() {
            return content;
        }

        @Override
        public Object call() {
            try {
                URL httpUrl = new URL(url);
                URLConnection urlConnection = httpUrl.openConnection();
                // These are separate 5000 ms limits for connecting and for each blocking read, not
                // for the whole download; the caller stops waiting after its own timeout.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferedReader =
                        new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    content += line;
                }
                bufferedReader.close();
                success = true;
            } catch (Exception e) {
                success = false;
            }
            return null;
        }
    }

    /**
     * Fetches the Play Store details page for this app's package and passes the text of the first
     * element with itemprop=softwareVersion to the listener on the main thread. The listener gets
     * null when the page cannot be fetched or lacks such an element: first() then yields null,
     * text() throws, and the catch handles it.
     */
    public static class VersionCheckTask extends AsyncTask<Void, String, String> {

        private VersionListener listener;
        private Context context;

        public VersionCheckTask(Context context, VersionListener versionListener) {
            listener = versionListener;
            this.context = context;
        }

        protected String doInBackground(Void... params) {
            String newVersion = null;
            String packageName = context.getPackageName().trim();

            String storeDetailsUrl = "https://play.google.com/store/apps/details?id=";

            String url = storeDetailsUrl + packageName;

            try {
                newVersion = Jsoup.connect(url).get().
                        select("[itemprop=softwareVersion]").first().text();
            } catch (Exception e) {
                Log.e("", e.toString());
            }
            return newVersion;
        }

        public void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);
            listener.onVersion(onlineVersion);
        }

        public interface VersionListener {

            public void onVersion(String packageVersion);
        }

    }

    /**
     * Resolves the name passed as the first execute argument and hands the callback the response,
     * or an empty string when the body is empty or any error occurs. A progress dialog is shown
     * before the request and dismissed before the callback runs.
     */
    public static class DomainResolveTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private ProgressDialog progressDialog;
        private ResultCallback callback;

        public DomainResolveTask(Context context, ResultCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                String query = "https://dns.google.com/resolve?name=" + strings[0];
                String result = EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(query)).getEntity());
                if (result != null && !result.isEmpty()) {
                    // Parsing and then re-serializing checks that the body is a JSON object; a
                    // body that is not valid JSON throws and falls through to the empty-string
                    // result.
                    return new JSONObject(result).toString();
                }
            } catch (Exception e) {
                Log.e("Domain Resolve Error", e.toString());
            }
            return "";
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("Loading");
                progressDialog.setCancelable(true);
            }
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            callback.onResult(result);
        }

        public interface ResultCallback {
            public void onResult(String result);
        }
    }

    /**
     * Builds a multi-line report with the native library's auth, VPN and DNS addresses,
     * AuthManager.mcc and mnc, the stored profile id, the stored VPN IP list and a fresh
     * connectivity check. It then shows the report in a message dialog.
     */
    public static class DiagnosticsTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private ProgressDialog progressDialog;

        public DiagnosticsTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder debugInfo = new StringBuilder();
            String dnsAddrPort = "";

            CksNativeLibrary cksNativeLibrary = CksNativeLibrary.getInstance();
            String ipAddressPort = "";
            String authIp = "";
            if (cksNativeLibrary != null) {
                // While AuthManager.authSettingsPending is set, the literal https is reported in
                // place of the native auth address. When CksNativeLibrary.getInstance returns
                // null, all three address fields stay empty.
                authIp = !AuthManager.authSettingsPending ? cksNativeLibrary.GetAuthAddress() : "https";
                ipAddressPort = cksNativeLibrary.GetVpnAddress();
                dnsAddrPort = cksNativeLibrary.GetDnsAddress();
            }
            String profileId = PreferenceUtils.getStringPref(context,
                    DialerPreferences.dialerProfileId, "");
            debugInfo.append("Auth Ip : " + authIp + "\n");
            debugInfo.append("" + ipAddressPort + "\n");
            debugInfo.append("Dns Ip : " + dnsAddrPort + "\n");
            debugInfo.append("" + AuthManager.mcc + "" + AuthManager.mnc + "\n");
            debugInfo.append("Profile ID: " + profileId + "\n");
            String list = PreferenceUtils.getStringPref(context, DialerPreferences.vpnIpList, "");
            // The preference holds a Base64 string that DialerUtils.bytesToIpList turns into
            // entries. The entries are listed below, numbered from 1 and preceded by a blank line
            // only when there is at least one.
            byte[] ipList = Base64.decode(list, Base64.DEFAULT);
            List<String> ips = DialerUtils.bytesToIpList(ipList);
            if (ips.size() > 0) {
                debugInfo.append("" + "\n");
            }

            for (int idx = 0; idx < ips.size(); idx++) {
                debugInfo.append((idx + 1) + ". " + ips.get(idx) + "\n");
            }
            // checkConnectivity's two waits of up to 7000 ms each can keep the progress dialog up
            // for roughly 14 seconds.
            debugInfo.append("Connectivity type: " + ConnectivityChecker.checkConnectivity() + "\n");
            return debugInfo.toString();
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(true);
            }
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String report) {
            // The progress dialog is dismissed before the report dialog is shown, so the two never
            // appear stacked.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            DialogHelper.showMessageDialog(context, report);

        }
    }
}
