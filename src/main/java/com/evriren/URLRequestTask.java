/*
 * Opens the first argument as a link in the background by starting an ACTION_VIEW intent on the
 * current activity, and logs any failure instead of throwing.
 */
package com.evriren;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

class URLRequestTask extends AsyncTask<String, Void, Void> {
    @Override
    protected Void doInBackground(String... args) {
        try {
            if (args == null || args.length == 0) {
                return null;
            }

            AMTActivity activity = AMTActivity.get();
            if (activity != null) {
                String url = args[0];
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }

                Intent defaultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(defaultIntent);
            }
        } catch (Exception e) {
            AMTActivity.log("URLRequestTask", "URLRequestTask exception '" + e.toString());
        }
        return null;
    }
}
