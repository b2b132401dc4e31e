/*
 * Turns a post page address into downloads in one of two ways, chosen by the type passed in. Type
 * 1 fetches the page with Jsoup on a background task and scrapes image and video links out of its
 * raw text. Type 0 sends the encoded address to a JSON info service through the shared Volley
 * queue and takes a media link from the reply. Both paths hand each link to Downloader under a
 * name made from the current time in milliseconds. The optional dialog is dismissed when a result
 * arrives, and the count field, shared by every request this object builds, limits the info path
 * to one retry against the second host.
 */
package com.teltetix.teltetix.scrapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.teltetix.teltetix.Downloader;
import com.teltetix.teltetix.sing.FacebookVideoRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class JsoupHelper {
    private String URL;
    private Context context;
    private int Type;
    private AlertDialog dialog;
    /**
     * Rises by one each time fbReq builds a request and once more on each failure; onErrorResponse
     * traces how it caps retries.
     */
    private int count=0;

    public JsoupHelper(Context context, String URL, int type) {
        this.context = context;
        this.URL = URL;
        this.Type = type;

    }

    public JsoupHelper(Context context, String URL, int type, AlertDialog dialog) {
        this.context = context;
        this.URL = URL;
        this.Type = type;
        this.dialog = dialog;
    }

    /**
     * Each call starts a new background task, using the type and address fixed at construction.
     */
    public void ExecuteTask() {
        new FetchTask(Type).execute(URL);
    }

    private class FetchTask extends AsyncTask<String, Void, Void> {
        private int MediaFrom;

        public FetchTask(int MediaFrom) {
            this.MediaFrom = MediaFrom;
        }

        @Override
        protected Void doInBackground(String... strings) {
            String tmp = strings[0];
            Log.i("URL_Fetched", tmp);
            switch (MediaFrom) {
                case 0:
                    String URI = GenerateUrl(URL)[0];
                    Log.i("URI_API", URI);
                    // Only enqueues the request; the reply arrives later on Volley's listeners,
                    // not inside this task.
                    FacebookVideoRequest.getInstance(context).AddToReq(fbReq(URI));
                    break;
                case 1:
                    try {
                        downloadPostMedia(tmp);
                    } catch (IOException e) {
                        // An IOException from the fetch or from parsing ends here: no download
                        // starts and the dialog is left showing.
                        e.printStackTrace();
                    }
                    break;
                // Any type other than 0 or 1 does nothing.
                default:
                    break;
            }

            return null;
        }

        private void downloadPostMedia(String pageUrl) throws IOException {

            Document jsoup_doc = Jsoup.connect(pageUrl).get();
            if (jsoup_doc != null) {
                List<String> links = parseItems(jsoup_doc.toString());
                for (int i = 0; i < links.size(); i++) {

                    // The file name is the current time in milliseconds, read again for each link.
                    String s = System.currentTimeMillis() + "";
                    Downloader.getInstance(context).Download(links.get(i), s, 1);

                }
                // Runs only after every link has been queued, and only if a dialog was passed to
                // the constructor.
                if (dialog != null)
                    if (dialog.isShowing())
                        dialog.dismiss();


            }
        }
        /**
         * Searches the page as plain text. A page containing GraphSidecar is read as a multi-item
         * post, where each later __typename value decides whether the next display_url or
         * video_url is taken. Any other page yields one link: a video if video_url appears
         * anywhere, else an image.
         */
        private List<String> parseItems(String d) throws IOException {
            List<String> list = new ArrayList<>();
            if (d.contains("GraphSidecar")) {
                // 10 is the length of __typename and 3 skips the quote, colon and quote after it.
                // This first cut drops the sidecar's own entry, so the loop meets only the child
                // items. For example, with the key at 200 the text restarts at 213.
                d = d.substring(d.indexOf("__typename") + 10 + 3);
                while (d.contains("__typename")) {

                    int index = d.indexOf("__typename") + 10 + 3;
                    d = d.substring(index);
                    Log.i("Count", "runCount");
                    // The text now begins with the child's type name, so anything other than
                    // GraphImage is treated as a video.
                    if (d.startsWith("GraphImage")) {
                        String imageLink = parseImage(d);
                        Log.i("IMAGELINK", imageLink);
                        list.add(imageLink);
                    } else {
                        String videoLink = parseVideo(d);
                        Log.i("VIDEOLINK", videoLink);
                        list.add(videoLink);
                    }

                }
            } else {
                if (d.contains("video_url")) {
                    String url = parseVideo(d);
                    list.add(url);
                    Log.i("VIDEOLINK", url);
                } else {
                    String url = parseImage(d);
                    list.add(url);
                    Log.i("IMAGELINK", url);
                }
            }
            return list;
        }

        /**
         * The key or extension must follow in the text. Otherwise, as on a private post or a login
         * page, it throws IOException, which doInBackground catches, so nothing is downloaded.
         */
        private String parseImage(String link) throws IOException {
            Log.i("ImageContent", link);
            // skip the key and the following ":" to reach the value
            int i = link.indexOf("display_url") + 11 + 3;
            if (!link.contains("display_url") || link.indexOf(".jpg", i) == -1)
                throw new IOException("No image link in the page");
            // The +4 keeps the .jpg extension. For example, a key at 50 gives i = 64, and .jpg at
            // 120 gives substring(64, 124).
            return link.substring(i, link.indexOf(".jpg", i) + 4);
        }

        private String parseVideo(String link) throws IOException {
            Log.i("VideoContent", link);
            // skip the key and the following ":" to reach the value
            int i = link.indexOf("video_url") + 9 + 3;
            if (!link.contains("video_url") || link.indexOf(".mp4", i) == -1)
                throw new IOException("No video link in the page");
            // The +4 keeps the .mp4 extension in the returned link.
            return link.substring(i, link.indexOf(".mp4", i) + 4);
        }
    }

    /**
     * Both endpoints get the same encoded page URL. Index 0 is the first try and index 1 is the
     * retry. The system property "info.service" can name their two base addresses, "first,second".
     */
    private String[] GenerateUrl(String pageUrl) {
        String param = encodeParam(pageUrl);
        // The property must hold two comma-separated entries, because both index 0 and index 1 are
        // read.
        String[] hosts = System.getProperty("info.service", "https://youtube-dl99.herokuapp.com,https://youtube-dl55.herokuapp.com").split(",");
        String URI1 = hosts[0] + "/api/info?url=" + param;
        String URI2 = hosts[1] + "/api/info?url=" + param;
        return new String[]{URI1, URI2};
    }

    private String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    private JsonObjectRequest fbReq(String URL) {
        // Every built request counts as an attempt, even before it is sent.
        count++;
        return new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject obj = response.getJSONObject("info");
                    Log.i("VIDEO", obj.toString());
                    JSONArray jsonArray = obj.getJSONArray("formats");
                    // The last entry of the formats array supplies the link.
                    String resource = jsonArray.getJSONObject(jsonArray.length() - 1).getString("url");
                    Log.i("ABCD", resource);
                    // The download is queued only while the dialog is still showing, so a reply
                    // that arrives after the user closed it is dropped.
                    if(dialog.isShowing()){
                        dialog.dismiss();
                        Downloader.getInstance(context).Download(resource,System.currentTimeMillis()+"",0);
                        Toast.makeText(context, "Added to Download Queue", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Trace: the first fbReq sets count to 1. Its failure raises it to 2 and builds
                // the retry on the second host, which raises it to 3. A second failure finds 3 and
                // shows the busy dialog, so there is at most one retry.
                if(count<2){
                    count++;
                    Toast.makeText(context, "Please wait...", Toast.LENGTH_SHORT).show();
                    String[] generateUrl = GenerateUrl(JsoupHelper.this.URL);
                    FacebookVideoRequest.getInstance(context).AddToReq(fbReq(generateUrl[1]));

                }else{
                    AlertDialog.Builder builder=new AlertDialog.Builder(context);
                    builder.setTitle("Service Busy...");
                    builder.setMessage("Service is too busy right now, try to download from above technique...");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog dialog2 = builder.create();
                    dialog2.show();
                }
            }

        });
    }

}
