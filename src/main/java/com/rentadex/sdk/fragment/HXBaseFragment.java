/*
 * Subclasses register views with regClickListener so that clicks reach their onClick, and move
 * between screens with replaceFragment. For a request they call createWaitDialog and then
 * httpRequest. The result comes back through httpCallback on the main thread once the dialog is
 * dismissed, and m_waitDialog is the state these steps share.
 */
package com.rentadex.sdk.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// The SDK's screens: click wiring, navigation in the container, HTTP requests and their wait dialog.
public abstract class HXBaseFragment extends Fragment implements View.OnClickListener {
    /**
     * Set by createWaitDialog; dismissed and cleared when the next request result arrives.
     */
    private ProgressDialog m_waitDialog = null;

    public void regClickListener(View rootView, int id) {
        // The view must exist in rootView; otherwise findViewById gives null and this line throws.
        rootView.findViewById(id).setOnClickListener(this);
    }

    public void replaceFragment(int containerId, Fragment fragment) {
        // The transaction goes on the back stack, so back brings the previous screen again.
        getFragmentManager().beginTransaction().replace(containerId, fragment).addToBackStack(null).commit();
    }

    public void createWaitDialog(String title, String message) {
        // Indeterminate and not cancelable, so only the request result closes it.
        m_waitDialog = ProgressDialog.show(getActivity(), title, message, true, false);
    }

    // GET on a background thread; the answer comes to httpCallback on the main thread:
    // resultCode 0 with the body on HTTP 200, else the HTTP code (or -1) with the failure's text.
    public void httpRequest(final int requestType, final String url) {
        // Android forbids network calls on the main thread, hence the separate thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String text;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    code = conn.getResponseCode();
                    // For example, 404 gives code 404 with "Not Found", and a refused connection
                    // gives -1 with the exception text. Success is reported as 0, not 200.
                    if (code == HttpURLConnection.HTTP_OK) {
                        code = 0;
                        text = read(conn.getInputStream());
                    } else {
                        text = conn.getResponseMessage();
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    code = -1;
                    text = e.toString();
                }
                final int resultCode = code;
                final String resultStr = text;
                // The result goes back to the main looper so httpCallback may touch views. The
                // dialog is dismissed first so the callback can open a new one.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (m_waitDialog != null) {
                            m_waitDialog.dismiss();
                            m_waitDialog = null;
                        }
                        httpCallback(requestType, resultCode, resultStr);
                    }
                });
            }
        }).start();
    }

    public abstract void httpCallback(int requestType, int resultCode, String resultStr);

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at the end of the stream, and the body is decoded as UTF-8.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
