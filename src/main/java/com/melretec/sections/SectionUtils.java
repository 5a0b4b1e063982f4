/*
 * Static helpers for building and formatting dates, and for making HTTP calls whose replies are
 * parsed into JSONObject values. There are two HTTP paths: post and the one-argument getJson use
 * HttpURLConnection and send the getUserAgent string, while the two-argument getJson goes through
 * get and getBody on the Apache client, which asks for gzip and turns redirects off.
 * getLocationHeader also uses get and depends on redirects being off so that the Location header
 * is still there to read. Network and parse failures are logged and returned as null, except in
 * getLocationHeader, which can throw.
 */
package com.melretec.sections;

import android.util.Log;

import com.melretec.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionUtils {
    /**
     * Uses the melretec.domain system property when it is set, otherwise the built-in default; the
     * value is read once, when the class loads.
     */
    public static final String domain = System.getProperty("melretec.domain", "https://farefinder.example/api/");

    public static Date getDate(int year, int month, int day)
    {
        // The month is zero-based (0 is January), and out-of-range values roll over: month 0 with
        // day 32 gives day 1 of month 1.
        return new GregorianCalendar(year, month, day).getTime();
    }

    public static Date getCurrentDate()
    {
        return new GregorianCalendar().getTime();
    }

    public static Date getTwoWeeksLaterDate()
    {
        GregorianCalendar gc = new GregorianCalendar();
        // Adding to DAY_OF_MONTH carries into later months and years, so the result is always 14
        // days after the current time.
        gc.add(GregorianCalendar.DAY_OF_MONTH, 14);
        return gc.getTime();
    }

    public static int minutesElapsed(Date when, Date current)
    {
        // A null start gives Integer.MAX_VALUE, so something that never happened counts as long
        // ago. Division truncates: 150000 ms gives 2 minutes, and a start later than current gives
        // a negative value.
        return when == null ? Integer.MAX_VALUE : (int)((current.getTime() - when.getTime()) / 60000);
    }

    public static String getDateString(SimpleDateFormat dateFormat, int year, int month, int day)
    {
        return dateFormat.format(getDate(year, month, day));
    }

    public static String getDateString(SimpleDateFormat dateFormat, Date date)
    {
        return dateFormat.format(date);
    }

    public static int getCityImage(String cityCode) throws IOException {
        // Looks up a drawable by the lowercased code; getIdentifier returns 0 when no drawable has
        // that name.
        return MainActivity.resources.getIdentifier(cityCode.toLowerCase(), "drawable", MainActivity.packageName);
    }

    public static SimpleDateFormat getStandardDateFormat()
    {
        // A new formatter is made on each call, so callers never share one instance. Locale.US
        // keeps the digits ASCII on any device.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public static String combine(String[] a, String sep) {
        int length = a.length;
        // An empty array gives null, not an empty string; a single element comes back with no
        // separator.
        if (length == 0) return null;
        StringBuilder b = new StringBuilder();
        b.append(a[0]);
        for (int i=1;i<length;i++) {
            // For example, {"a=1","b=2"} with "; " gives "a=1; b=2".
            b.append(sep).append(a[i]);
        }
        return b.toString();
    }

    public static String getLocationHeader(String uri, String[] cookie) throws Exception {
        String scookie = combine(cookie, "; ");
        Log.i("FareFinder", "location header uri: " + uri);
        Log.i("FareFinder", "cookie: " + (scookie != null ? "<redacted>" : null));
        // get returns null if the request failed, and in that case this line throws a
        // NullPointerException. The same happens below when the response has no Location header.
        HttpResponse r =  get(uri, scookie);
        // Reading out the body hands the connection back.
        if (r.getEntity() != null) r.getEntity().consumeContent();
        return r.getLastHeader("Location").getValue();
    }

    private static HttpResponse get(String uri, String cookie) {
        HttpResponse resp = null;
        try {
            Log.i("API", String.format("[%d] Starting GET request", new Date().getTime()));
            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            // A new client is built on each call, so no connection or cookie state carries over
            // between requests.
            HttpClient httpclient = new DefaultHttpClient(params);
            HttpConnectionParams.setTcpNoDelay(httpclient.getParams(), true);
            HttpGet httpget = new HttpGet(uri);
            Log.i("API", String.format("[%d] Setting http params", new Date().getTime()));
            params = httpget.getParams();
            // Turning off redirect handling keeps a 3xx reply as the result, so its Location
            // header can be read.
            params.setParameter("http.protocol.handle-redirects", false);
            httpget.setParams(params);
            if (cookie != null)
                httpget.setHeader("Cookie", cookie);
            // The server may send a gzip body, so getBody must check Content-Encoding and unwrap
            // it.
            httpget.addHeader("Accept-Encoding", "gzip");

            Log.i("API", String.format("[%d] Executing request", new Date().getTime()));
            resp = httpclient.execute(httpget);
        } catch (Exception e) {
            // Any failure is logged and the method returns null instead of throwing.
            e.printStackTrace();
        }
        return resp;
    }

    private static InputStream getBody(String uri, String cookie) {
        InputStream content = null;
        try {
            HttpResponse resp = get(uri, cookie);
            HttpEntity entity = resp.getEntity();
            content = entity.getContent();
            Header contentEncoding = resp.getFirstHeader("Content-Encoding");
            // The encoding name is compared case-insensitively. Any other encoding is passed
            // through unchanged.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                content = new GZIPInputStream(content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    public static String getUserAgent()
    {
        String ua = "FareFinder-Android/1.0";
        try {
            // If packageInfo can't be read, the exception is ignored and the plain default string
            // above is kept.
            ua = String.format("FareFinder-Android/%s (%s)", MainActivity.packageInfo.versionName, MainActivity.packageInfo.versionCode);
        } catch (Exception e) {}

        return ua;
    }

    public static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            // Builds form-encoded pairs joined by "&". URLEncoder turns a space into "+", so
            // ("q","a b") and ("n","1") give "q=a+b&n=1". An empty list gives "".
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    public static JSONObject post(String uri, List<NameValuePair> params)
    {
        JSONObject json = null;
        try {
            URL url = new URL(uri);
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", getUserAgent());
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(params));

                // The body must be written and the writer closed before the reply is read.
                writer.close();
                os.close();

                urlConnection.connect();

                // getInputStream throws an IOException for an error status, and that is caught
                // below, so the result is null.
                InputStream in = urlConnection.getInputStream();
                // No charset is given here, so the reply is decoded with the platform default
                // charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(in)));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    builder.append(line + '\n');
                in.close();

                String result = builder.toString();

                try {
                    Log.i("FareFinder", "json: " + result);
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Disconnecting in finally releases the connection whether reading succeeded or
                // not.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return json;
    }

    public static JSONObject getJson(String uri)
    {
        JSONObject json = null;
        try {
            URL url = new URL(uri);
            HttpURLConnection urlConnection = null;
            try {
                // This is a plain GET with no cookie and no gzip request, unlike the two-argument
                // overload below.
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", getUserAgent());

                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(in)));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    builder.append(line + '\n');
                in.close();

                String result = builder.toString();

                try {
                    Log.i("FareFinder", "json: " + result);
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return json;
    }

    public static JSONObject getJson(String uri, String cookie) {
        Log.i("API", "json url: " + uri);
        InputStream in = null;
        try {
            Log.i("API", String.format("[%d] Getting data", new Date().getTime()));
            in = getBody(uri, cookie);
            Log.i("API", String.format("[%d] Got input stream", new Date().getTime()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        BufferedReader reader = null;
        String result = "";
        try {
            // The reply is decoded as UTF-8 with an 8-character read buffer.
            reader = new BufferedReader(new InputStreamReader(in, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            in.close();
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // The stream is closed on the failure path too, and any close error is ignored, so it
            // always returns null.
            try { if (in != null) in.close(); } catch (IOException ignored) {}
            return null;
        }
        Log.i("API", String.format("[%d] Got body", new Date().getTime()));
        JSONObject json = null;
        try {
            Log.i("FareFinder", "json: " + result);
            json = new JSONObject(result);
        } catch (JSONException e) {
            // Invalid JSON leaves json null, so callers get null for network, read and parse
            // failures alike.
            e.printStackTrace();
        }
        return json;
    }

}
