package com.minodor.animatemefree;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking calls to the project's server, JSON over HTTP; never call these on the main thread.
 * The server's base address is the string resource server_url, overridden by the default
 * preference "server_url".
 */
public class Server {

    /**
     * Sends the sign-in token to the server; on success stores the user id it answers as
     * "authentication_user_id". False when the server refuses the token; network errors are thrown.
     */
    public static boolean authenticateUser(Context context, String token) throws IOException {
        try {
            JSONObject request = new JSONObject();
            request.put("token", token);
            String reply = post(context, "auth", request.toString());
            if (reply == null) {
                return false;
            }
            // A 2xx reply without "user_id" throws JSONException, which is reported as false.
            String userID = new JSONObject(reply).getString("user_id");
            // commit writes at once, which is acceptable here because these calls already run off
            // the main thread.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("authentication_user_id", userID).commit();
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void sendGCM(Context context, String registrationID) throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("registration_id", registrationID);
        // An empty id if the user has not signed in yet.
        request.put("user_id", PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_user_id", ""));
        // An error status becomes an IOException, so callers see it the same way as a network
        // failure.
        if (post(context, "gcm", request.toString()) == null) {
            throw new IOException("The server did not take the registration id");
        }
    }

    /**
     * Sends the user id and account name along, so a requested reply can reach the user.
     */
    public static boolean sendFeedbackBlocking(Context context, String feedback, boolean reply_requested) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            JSONObject request = new JSONObject();
            request.put("feedback", feedback);
            request.put("reply_requested", reply_requested);
            request.put("user_id", prefs.getString("authentication_user_id", ""));
            request.put("username", prefs.getString("authentication_username", ""));
            return post(context, "feedback", request.toString()) != null;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Answers the server's reply text, or "" on failure.
     */
    public static String uploadAnimationBlocking(Context context, String requestJson) {
        try {
            String reply = post(context, "upload", requestJson);
            return reply == null ? "" : reply;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Answers the server's reply text, or "" on failure.
     */
    public static String renderAnimation(Context context, String user_id, String base64Data, String name, int width, int height) {
        try {
            JSONObject request = new JSONObject();
            request.put("user_id", user_id);
            request.put("name", name);
            request.put("data", base64Data);
            request.put("width", width);
            request.put("height", height);
            String reply = post(context, "render", request.toString());
            return reply == null ? "" : reply;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Posts a JSON body to the endpoint; answers the reply text, or null when the server answers
     * an error status.
     */
    private static String post(Context context, String endpoint, String body) throws IOException {
        // The endpoint name is appended as is, so the base needs its trailing slash.
        String base = PreferenceManager.getDefaultSharedPreferences(context).getString("server_url", context.getString(R.string.server_url));
        HttpURLConnection connection = (HttpURLConnection) new URL(base + endpoint).openConnection();
        try {
            // 15 s to connect and 60 s to read the reply.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            // Writing a body turns the request into a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            // The body is closed before the reply is read.
            out.close();
            return readReply(connection);
        } finally {
            // Releases the connection even when writing or reading throws.
            connection.disconnect();
        }
    }

    /**
     * Fetches a share link (it points at the server); answers the reply text, or null when the
     * server answers an error status.
     */
    public static String get(String url) throws IOException {
        // The link already holds the full address, so neither the base address nor a context is
        // needed.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return readReply(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static String readReply(HttpURLConnection connection) throws IOException {
        // Any status outside 200..299 counts as a failure; for example, 404 / 100 = 4.
        if (connection.getResponseCode() / 100 != 2) {
            return null;
        }
        // The body is read as UTF-8, whatever charset the reply declares.
        return new String(Utilities.readAll(connection.getInputStream()), "UTF-8");
    }
}
