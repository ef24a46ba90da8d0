/*
 * Shows the USB connection prompt and, on each resume, decides whether to ask the app to move to
 * another interface. It does this by broadcasting a "broadcast.change.interface" intent with key
 * 4, limited to this app's package, when a connection is already present. onCreateView inflates
 * the prompt once. Unless DeviceUtil.isModeFive() holds, it also fills in a download hint from a
 * localized URL string and a version line built from app.getTcVersion(). onCreate gets a
 * UsbViewModel scoped to the hosting activity.
 */
package app.connect;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.device.DeviceUtil;
import projection.ProjectionServerConnection;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;

public class UsbConnectFragment extends BaseFragment {

    @Override
    public final void onResume() {
        super.onResume();
        final int connectModel = app.getConnectedMode();
        final boolean isJavaSocketConnected = MaApplication.controlSocket != null && MaApplication.controlSocket.isConnected();
        Log.i(tag, "connectModel " + connectModel + ", isJavaSocketConnected " + isJavaSocketConnected);
        // Either lock being in state 3 is enough on its own to send the broadcast; the connected
        // mode and socket are not consulted in that case.
        if (MaApplication.socketModeLock.state == 3 || MaApplication.listenerModeLock.state == 3) {
            final Intent intent = new Intent("broadcast.change.interface");
            // Setting the package limits delivery to receivers inside this app.
            intent.setPackage(app.getPackageName());
            intent.putExtra("key", 4);
            app.sendBroadcast(intent);
        } else if (connectModel == 7 && isJavaSocketConnected) {
            // The projection check runs only when the mode is 7 and the control socket is
            // connected; in every other case no broadcast is sent.
            final boolean isProjectionConnected = ProjectionServerConnection.getInstance(app).isProjectionConnected2();
            Log.i(tag, "isProjectionConnected " + isProjectionConnected);
            if (isProjectionConnected) {
                final Intent intent = new Intent("broadcast.change.interface");
                intent.setPackage(app.getPackageName());
                intent.putExtra("key", 4);
                app.sendBroadcast(intent);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The provider is keyed on the activity, so every fragment of that activity that asks for
        // UsbViewModel gets the same instance.
        UsbViewModel usbViewModel = new ViewModelProvider(requireActivity()).get(UsbViewModel.class);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.ap_usb_connect_prompt_layout, container, false);
        // In mode five the whole important-prompt block is hidden, and the download and version
        // texts stay as inflated.
        if (DeviceUtil.isModeFive()) {
            rootView.findViewById(R.id.important_prompt).setVisibility(View.GONE);
        } else {
            final TextView websiteToast = rootView.findViewById(R.id.website_toast);
            String format;
            // The international flag picks which URL resource goes into the download-hint format.
            if (MaApplication.international) {
                format = getString(R.string.tc_download_toast, getString(R.string.tc_download_url_global));
            } else {
                format = getString(R.string.tc_download_toast, getString(R.string.tc_download_url));
            }
            // Html.fromHtml lets markup in the string resource render as styled text.
            websiteToast.setText(new SpannableString(Html.fromHtml(format)));
            TextView currentVersion = rootView.findViewById(R.id.tc_version);
            String version1;
            String version2;
            String version = app.getTcVersion();
            // The dot is escaped because split takes a regular expression.
            String[] versions = version.split("\\.");
            if (versions.length > 3) {
                version1 = versions[0] + "." + versions[1];
                version2 = versions[2];
                currentVersion.setText(new SpannableString(Html.fromHtml(getString(R.string.tc_version, version1 + " (Update " + version2 + ")"))));
            } else {
                version1 = app.getTcVersion();
                currentVersion.setText(new SpannableString(Html.fromHtml(getString(R.string.tc_version, version1))));
            }
        }
        return rootView;
    }
}
