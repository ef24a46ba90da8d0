/*
 * Handles clicks for two controls of a WifiConnectFragment, and the branch is chosen by mode. Mode
 * 0 toggles the IP list between a collapsed view that shows only the first address and an expanded
 * view that shows every address. Any other mode turns off the stored auto-connect flag, sends a
 * start broadcast within the app, schedules a delayed handler message and swaps the auto-connect
 * row for an animated "restoring" row. The listener reads and changes the fragment's views and
 * fields directly, so those views must already exist when a click arrives.
 */
package app.connect;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.activity.bc.BroadcastStatic;

import java.util.List;
import java.util.Map;

public final class IpListClickListener implements View.OnClickListener {
	/**
	 * 0 selects the list toggle, and every other value falls through to the default auto-connect
	 * branch.
	 */
	public final int mode;
	public final WifiConnectFragment fragment;

    public IpListClickListener(WifiConnectFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }
    
	@Override
    public final void onClick(View v) {
        switch (mode) {
        case 0:
            List<Map<String, String>> ips = fragment.ipAddresses;
            // Without addresses there is nothing to list, so the click is logged and ignored.
            if (ips==null || ips.isEmpty()) {
                Log.e(fragment.tag, "ipsLast is null when click event happened");
                return ;
            }				    		                	
            // The label's own text records the state: if it reads the "hide" string the list is
            // expanded and this branch collapses it. The count shown is size - 1, the number of
            // hidden addresses. For example, 4 addresses give "3" with the show_2 string, and 2
            // addresses give "1" with the show string.
            if (fragment.ipAddressToastText.getText().equals(fragment.getString(R.string.ip_address_toast_text_hide))) {
                if (fragment.ipAddresses.size() > 2) {
                    fragment.ipAddressToastText.setText(fragment.getString(R.string.ip_address_toast_text_show_2, ((fragment.ipAddresses.size() - 1) + "")));
                } else {
                    fragment.ipAddressToastText.setText(fragment.getString(R.string.ip_address_toast_text_show, ((fragment.ipAddresses.size() - 1) + "")));
                }
                fragment.ipAddressContainer.removeAllViews();
                View ipInfoView;
                // When the list is collapsed, only the first entry's "ip_address" stays visible.
                ipInfoView = fragment.createIpView(fragment.ipAddresses.get(0).get("ip_address"));
                fragment.ipAddressContainer.addView(ipInfoView);
                fragment.ipAddressContainer.invalidate();
                fragment.ipAddressToastImg.setImageResource(R.drawable.arrow_down);
            } else {
                // The container is cleared before the list is rebuilt, so repeated expands never
                // stack duplicate views.
                fragment.ipAddressContainer.removeAllViews();
                for (Map<String, String> it2 : fragment.ipAddresses) {
                    View ipInfoView = fragment.createIpView(it2.get("ip_address"));                                		
                    fragment.ipAddressContainer.addView(ipInfoView);
                }
                fragment.ipAddressContainer.invalidate();
                fragment.ipAddressToastText.setText(R.string.ip_address_toast_text_hide);
                fragment.ipAddressToastImg.setImageResource(R.drawable.arrow_up);
            }
            break;
        case 1:
        default:
            SharedPreferences.Editor editor = fragment.app.prefsEditor;
            // commit writes synchronously, so the flag is already stored when the broadcast goes
            // out.
            editor.putBoolean("wifi_autoconnect_flag", false);
            editor.commit();
            BroadcastStatic.sendToOwnPackage(fragment.requireContext(), new Intent("broadcast.action.start.autoconnect"));
            fragment.handler.sendEmptyMessageDelayed(3, 1000);
            fragment.restoreAutoConnectLine.setVisibility(View.GONE);
            fragment.restoringAutoConnectLine.setVisibility(View.VISIBLE);                                               
            fragment.restoringAutoConnectDesc.setText(R.string.wifi_restoring);
            // RESOURCE caches the decoded and transformed animation on disk, so later loads skip
            // decoding.
            RequestOptions myOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
            // The Glide request manager is created once, on first use, and then reused from the
            // fragment.
            if (fragment.requestManager == null) {
                fragment.requestManager = Glide.with(fragment.requireContext());
            }
            fragment.requestManager.load(R.drawable.restoring).apply(myOptions).into(fragment.restoringAutoConnectImg);  
            break;
        }            	
    }
}
