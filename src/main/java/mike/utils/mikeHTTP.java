/*
 * Each task holds the form pairs and the receiver that its constructor set. doInBackground builds
 * the request and reads the answer on a worker thread, and onPostExecute hands what it returned to
 * the receiver.
 */
package mike.utils;

import android.os.AsyncTask;

import androidx.core.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

/**
 * Requests execute(url) off the main thread: a GET, or a form POST of the pairs when there are
 * any. The body, or null on any failure, goes to MikeHTTPInterface.onResponse on the main thread.
 */
public class mikeHTTP extends AsyncTask<String, Void, String> {
    /**
     * Form fields in the order they are sent; null means a GET with no body, while an empty list
     * still writes an empty body and so posts.
     */
    List<Pair<String, String>> postParams;
    MikeHTTPInterface httpInterface;

    /**
     * Leaves postParams null, so this task always sends a GET.
     */
    public mikeHTTP(MikeHTTPInterface mInterface) {
        this(null, mInterface);
    }

    public mikeHTTP(List<Pair<String, String>> post, MikeHTTPInterface mInterface) {
        postParams = post;
        httpInterface = mInterface;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            // Only urls[0] is used; any further URLs passed to execute are ignored.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (postParams != null) {
                StringBuilder form = new StringBuilder();
                for (Pair<String, String> pair : postParams) {
                    // Puts & only between pairs, so two pairs give a=1&b=2, with no separator at
                    // the start or the end.
                    if (form.length() > 0)
                        form.append('&');
                    // URLEncoder form-encodes each name and value: a space becomes + and & becomes
                    // %26, so a value cannot split into another field.
                    form.append(URLEncoder.encode(pair.first, "UTF-8")).append('=')
                            .append(URLEncoder.encode(pair.second, "UTF-8"));
                }
                // Writing a body makes the request a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            // HttpURLConnection throws here for a status of 400 or more, so an error page ends in
            // the catch and gives null, not its body.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body in blocks of up to 4096 bytes until read reports the end of the
            // stream.
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
            in.close();
            // Decodes only once every byte is in, so a multi-byte UTF-8 character split across two
            // reads is still decoded whole.
            return body.toString("UTF-8");
        } catch (Exception e) {
            // Any exception, from a malformed URL to a failed read, is logged and turned into a
            // null result for onResponse.
            MikeUtils.mikeHandleError(e, "mikeHTTP : request fail " + urls[0]);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread; result is null after a failure.
        httpInterface.onResponse(result);
    }
}
