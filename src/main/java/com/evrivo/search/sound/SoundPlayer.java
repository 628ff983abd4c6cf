/*
 * Requests pronunciation audio for a text in a product component from a sound server and delivers
 * the outcome through a caller's Handler. buildRequest gathers the component version and device id
 * into query parameters plus a checksum. FetchTask runs fetch off the main thread and posts what 1
 * with the bytes, or what 2 with an error. The error is Integer 0 for connection failures or no
 * error stream, 1 for an unreadable reply, 2 for a missing request, or the server's own text.
 * SoundHandler turns these into a SoundCallback call or a dialog. play shows an explanation dialog
 * until playNow has run once.
 */
package com.evrivo.search.sound;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.torvibex.container.catalog.Component;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.CoreController;
import com.evrivo.preferences.Preferences;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoundPlayer {


    /**
     * Cached on the first request and reused by every later one for the life of the process.
     */
    private static String deviceId;
    private static SoundPlayer instance;
    /**
     * Holds per-baseId version overrides; resolveVersion prefers an entry here over the
     * component's own version.
     */
    private static Map<String, String> versions = new TreeMap<String, String>();

    public static SoundRequest buildRequest(Context context, String baseId, String str) {
        // The server base URL can be overridden with the "sound.server.url" system property.
        SoundRequestBuilder builder = new SoundRequestBuilder(0, System.getProperty("sound.server.url", "http://sounds.example/api"));
        final Component component = LaunchApplication.getCurrentProduct().findItem(baseId, LaunchApplication.isDemoMode());
        // No matching component means no request: request() logs this and sends nothing, so the
        // Handler gets no message.
        if (component == null) {
            return null;

        }
        String version = resolveVersion(baseId, component.getVersion());

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = AppUtils.getAndroidIdUuid(context).toString();

        }


        // The checksum covers the same values sent as parameters, joined by "::" after the
        // protocol field "1". For example, baseId "B1", version "2", text "hund" and device "X"
        // give "1::B1::2::hund::X". Changing a parameter without changing this string makes the
        // two disagree.
        StringBuilder sb = new StringBuilder();
        sb.append("1::").append(baseId).append("::");
        sb.append(version).append("::");
        sb.append(str).append("::");
        sb.append(deviceId);
        builder.addParam("protocol", "1");
        builder.addParam("base_id", baseId);
        builder.addParam("base_version", version);
        builder.addParam("sound_text", str);
        builder.addParam("imei", deviceId);
        builder.addParam("checksum", SoundRequestBuilder.checksum(sb.toString()));

        return new SoundRequest(builder);
    }

    private FetchResult fetch(SoundRequestBuilder builder) {
        if (builder == null) {
            return null;
        }
        FetchResult result = new FetchResult();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(builder.getUrl());
            urlConnection = (HttpURLConnection) url.openConnection();
            // Both timeouts are five seconds, so a stalled server ends as a connection failure.
            urlConnection.setConnectTimeout(5 * 1000);
            urlConnection.setReadTimeout(5 * 1000);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == 200) {
                final InputStream in = urlConnection.getInputStream();
                result.data = readAll(in);
            } else {
                // Any status other than 200 counts as an error, and the body is parsed for a
                // message; a null error stream yields Integer 0.
                result.data = parseError(urlConnection.getErrorStream());
                result.isError = true;
            }
        } catch (Exception e) {
            // Exceptions from opening, connecting or reading all map to Integer 0, which
            // SoundHandler shows as an internet error.
            result.data = parseError(null);
            result.isError = true;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    public static SoundPlayer getInstance() {
        // Created lazily on first call, with no locking.
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }


    /**
     * Returns Integer 0 for no stream, or the trimmed text of the first <error> element that has
     * any. It returns Integer 1 when no such element has text or when parsing throws.
     */
    private Object parseError(InputStream inputStream) {
        if (inputStream == null) {
            return 0;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setIgnoringComments(true);
            dbf.setIgnoringElementContentWhitespace(true);
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // the platform parser does not support this feature
            }
            DocumentBuilder docBuilder = dbf.newDocumentBuilder();
            Document doc = docBuilder.parse(inputStream);
            NodeList list = doc.getElementsByTagName("error");
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                String text = getNodeText(node);
                if (text != null) {
                    return text;
                }
            }
        } catch (Exception e) {
        }

        return 1;
    }

    private static String resolveVersion(final String baseId, final String currentVersion) {
        if (versions.containsKey(baseId)) {
            return versions.get(baseId);
        } else {
            return currentVersion;
        }
    }


    private String getNodeText(Node node) {
        // Only the first child is read, so "<error> Bad id </error>" gives "Bad id".
        if (node.hasChildNodes()) {
            return node.getChildNodes().item(0).getNodeValue().trim();
        } else {
            return null;
        }
    }

    public static void play(final FragmentActivity activity, final int direction, final String baseId, final String str) {
        // The flag defaults to true, so the dialog appears until playNow has run once and stored
        // false.
        boolean flag = Preferences.getBooleanWithDefault("KEY_FIRST_DLG_SLOVOSOUND", true);
        if (flag) {
            String messageKey;
            if (LaunchApplication.isDemoMode()) {
                messageKey = "extsound_dialog_msg_demo";
            } else {
                messageKey = "extsound_dialog_msg";
            }
            // The dialog runnable calls playNow, the same path taken directly once the flag is
            // cleared.
            DialogFactory.showDialog(activity, ResourceUtils.getStringByName(messageKey), createPlayRunnable(activity, baseId, direction, str));
        } else {
            playNow(activity, baseId, direction, str);
        }
    }

    private static Runnable createPlayRunnable(final FragmentActivity activity, final String baseId, final int direction, final String str) {
        return new Runnable() {
            @Override
            public void run() {
                playNow(activity, baseId, direction, str);
            }
        };
    }


    /**
     * Copies the stream in 8 KiB chunks until end of stream and returns every byte read.
     */
    private byte[] readAll(InputStream inputStream) throws Exception {
        final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            final byte[] buf = new byte[8192];
            int n;
            while ((n = bufferedInputStream.read(buf, 0, buf.length)) != -1) {
                baos.write(buf, 0, n);
            }
        } finally {
            baos.close();
        }

        return baos.toByteArray();
    }

    private static void playNow(FragmentActivity activity, String baseId, int direction, String str) {
        // commit writes synchronously, so the flag is saved before the download starts.
        Preferences.getPreferences().edit().putBoolean("KEY_FIRST_DLG_SLOVOSOUND", false).commit();
        final CoreController launcher = LaunchApplication.getInstance().getSession(activity);

        if (launcher != null) {
            launcher.downloadSound(activity, baseId, direction, str);
        } else {
            // Without a session for this activity, the sound is not fetched and only an error is
            // logged.
            Log.e("shdd", "Cant get Launcher for play slovoSound");
        }
    }

    /**
     * h receives the result on its own Looper; nothing is sent when no request can be built.
     */
    public void request(Context context, String baseId, String str, Handler h) {
        SoundRequest request = buildRequest(context, baseId, str);
        if (request == null) {
            Log.e("shdd", "Slovosound : Cant create request for:  baseId = [" + baseId + "], soundText = [" + str + "], h = [" + h + "]");
            return;
        }
        Log.d("shdd", "Slovosound : " + request.builder.getUrl());
        sendRequest(request, h);
    }

    public void sendRequest(SoundRequest request, Handler h) {
        // A new task is made per call because an AsyncTask can execute only once, and execute must
        // be called from the main thread.
        final FetchTask task = new FetchTask(h);
        task.execute(request);
    }


    /**
     * Holds weak references so a queued result does not keep a closed activity or its listener
     * alive. A cleared listener drops the sound, and an activity that is gone or finishing gets no
     * dialog.
     */
    public static class SoundHandler extends Handler {

        private final WeakReference<SoundCallback> listenerRef;
        private final WeakReference<FragmentActivity> activityRef;

        public SoundHandler(FragmentActivity activity, SoundCallback listener) {
            super();
            this.listenerRef = new WeakReference<SoundCallback>(listener);
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Object result = msg.obj;
            if (result == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // what 1 always carries a byte array, since fetch sets one only after a 200
                    // reply.
                    byte[] data = (byte[]) result;
                    final SoundCallback listener = listenerRef.get();
                    if (listener != null) {
                        listener.onSoundReady(data);
                    }
                    break;
                case 2:
                    String message = null;
                    if (result instanceof Integer) {
                        // Integer codes come from fetch and deliverResult; code 0 picks the demo
                        // or the regular internet-error text by the current mode.
                        switch ((Integer) result) {
                            case 0:
                                if (LaunchApplication.isDemoMode()) {
                                    message = ResourceUtils.getStringByName("extsound_dialog_error_internet_msg_demo");
                                } else {
                                    message = ResourceUtils.getStringByName("extsound_dialog_error_internet_msg");
                                }
                                break;
                            case 1:
                                message = ResourceUtils.getStringByName("extsound_dialog_error_server_msg");

                                break;
                            case 2:
                                Log.d("shdd", "Unknown error");
                                break;
                        }
                    } else if (result instanceof String) {
                        message = (String) result;
                    }

                    FragmentActivity activity = activityRef.get();
                    if ((activity != null) && (!activity.isFinishing())) {
                        DialogFactory.showDialog(activity, message);
                    }
                    break;
            }

        }
    }

    public interface SoundCallback {
        void onSoundReady(byte[] data);
    }

    private class FetchTask extends AsyncTask<SoundRequest, Void, FetchResult> {


        /**
         * The caller's Handler; results are posted to it from onPostExecute on the main thread.
         */
        private Handler handler;

        public FetchTask(Handler h) {
            super();
            this.handler = h;
        }

        protected FetchResult fetchInBackground(SoundRequest... req) {
            // Only the first request is used; any further ones passed to execute are ignored.
            final SoundRequest request = req[0];
            if (request != null) {
                return fetch(request.builder);
            } else {
                return null;
            }
        }

        protected void deliverResult(FetchResult result) {
            super.onPostExecute(result);
            if (result == null) {
                // A null result, which comes only from a null request, becomes what 2 with code 2.
                handler.obtainMessage(2, Integer.valueOf(2)).sendToTarget();
            } else {
                final Message message =
                        handler.obtainMessage(result.isError ? 2 : 1, result.data);
                message.sendToTarget();
            }
        }

        @Override
        protected FetchResult doInBackground(SoundRequest... req) {
            return fetchInBackground(req);
        }

        @Override
        protected void onPostExecute(FetchResult result) {
            deliverResult(result);
        }
    }

    /**
     * data is a byte array on success, or an Integer code or a server String on failure, as
     * flagged by isError.
     */
    private class FetchResult {
        Object data = null;
        boolean isError = false;
    }
}
