package de.rennotia.android.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Calls of the feedback server. Its address is the setting hy__server_url (this machine's portal),
 * unless the app sets another one.
 */
public final class FeedbackApi {

    private static String serverUrl;

    private FeedbackApi() {
    }

    /**
     * The server's address for the next calls; null goes back to the setting.
     */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    static String getBaseUrl(Context ctx) {
        String url = serverUrl != null ? serverUrl : ctx.getString(R.string.hy__server_url);
        return url.replaceAll("/+$", "") + "/feedback";
    }

    /**
     * Placed first in every query string: the client kind.
     */
    public static String getLeadingQueryParameter() {
        return "client=android";
    }

    /**
     * Placed last in every query string: the device language.
     */
    public static String getTrailingQueryParameter() {
        return "lang=" + Locale.getDefault().getLanguage();
    }

    private static String query() {
        return "?" + getLeadingQueryParameter() + "&" + getTrailingQueryParameter();
    }

    /**
     * Loads the form of one store. A missing store answers 404 and throws.
     */
    public static FeedbackStore loadStore(Context ctx, String storeId) throws IOException, JSONException {
        String body = request(getBaseUrl(ctx) + "/store/" + URLEncoder.encode(storeId, "UTF-8") + query(), null);
        return FeedbackStore.fromJson(ctx, new JSONObject(body));
    }

    /**
     * Posts the feedback JSON; an attached image goes as base64 JPEG under "Image", the push token
     * under "DeviceToken". Returns the response body.
     */
    public static String sendFeedback(Context ctx, String json, Bitmap image, String deviceToken) throws IOException {
        try {
            JSONObject o = new JSONObject(json);
            if (image != null) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
                o.put("Image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
            }
            if (deviceToken != null && deviceToken.length() > 0)
                o.put("DeviceToken", deviceToken);
            return request(getBaseUrl(ctx) + "/send" + query(), o.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * GET, or POST of a JSON body when body is not null. Throws on any status but 2xx.
     */
    private static String request(String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = c.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (c.getResponseCode() / 100 != 2)
                throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                result.write(buffer, 0, n);
            in.close();
            return result.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
