/*
 * Shows how the device is currently connected. onCreateView binds the views, onCreate builds the
 * handler on the main looper, and each onResume reads the app's connected mode and fills in the
 * image, text, IP list, alias and PC version, then schedules handler messages that onPause
 * removes. Bitmaps are decoded lazily and cached in fields under bitmapLock, and onDestroy
 * recycles them under the same lock.
 */
package app.connect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.comm.ControlSocket;
import app.comm.TcpComServer;
import app.device.PhoneUtils;
import com.google.android.material.datepicker.ConnectDialogClickListener;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

public class ConnectModelFragment extends BaseFragment {
	
	public TextView connectText;
	public ImageView connectImage;
	public TextView aliasText;
	public TextView mobileIpText;
	public TextView pcVersionText;
	
	public LinearLayout bottomPanel;

	public Button closeButton;
	public TextView closeButtonText;
	
	public androidx.appcompat.app.d_2 handler;
	
	/**
	 * Shows the PC version only when CLIENT_VERSION is stored; with no stored value the view is
	 * removed from the layout with GONE.
	 */
	public final void updatePcVersion() {
		String pcVersionStr = this.app.prefs.getString("CLIENT_VERSION", null);
		if (pcVersionStr != null) {
			this.pcVersionText.setText(this.getString(R.string.pc_version, pcVersionStr));
			this.pcVersionText.setVisibility(View.VISIBLE);
		} else
			this.pcVersionText.setVisibility(View.GONE);
	}
	
	public Bitmap usbBitmap = null;
	public Bitmap wifiBitmap = null;
	public Bitmap pcWifiBitmap = null;
	public Bitmap projectionBitmap = null;
	
	/**
	 * Guards the four bitmap fields, so decoding in onResume and recycling in onDestroy do not
	 * interleave.
	 */
	public final byte[] bitmapLock = { 0 };
	
	@Override
	public final void onResume() {
		super.onResume();

		Log.i(this.tag, "onResume ");
		
		synchronized (this.bitmapLock) {
			int mode = this.app.getConnectedMode();
			Log.i(this.tag, "connectModel  " + mode);

			// These defaults are restored on every resume because several branches below hide the
			// image or bottom panel or change the button text; without the reset those changes
			// would carry over to a later resume in a different mode.
			final View bottomPane = this.bottomPanel;
			this.connectImage.setVisibility(View.VISIBLE);
			this.closeButtonText.setText(R.string.text_close_connect);
			this.connectText.setTextColor(this.getResources().getColor(R.color.blue3, null));
			bottomPane.setVisibility(View.VISIBLE);

			Resources res = this.getResources();

			switch (mode) {
			// Mode 1 shows the Wi-Fi image; the text depends on whether wifi_autoconnect_status is
			// stored as true.
			case 1:
				if (this.wifiBitmap == null)
					this.wifiBitmap = BitmapFactory.decodeResource(res, R.drawable.connected_wifi, null);
				this.connectImage.setImageBitmap(this.wifiBitmap);

				if (this.app.prefs.getBoolean("wifi_autoconnect_status", false))
					this.connectText.setText(R.string.text_connect_model_m_to_m_autoconnect);
				else
					this.connectText.setText(R.string.text_connect_model_pc_to_m_wifi);
				break;

			// Modes 2 and 4 both use the USB image and hide the bottom panel; they differ only in
			// the text.
			case 2:
				if (this.usbBitmap == null)
					this.usbBitmap = BitmapFactory.decodeResource(res, R.drawable.connected_usb, null);
				this.connectImage.setImageBitmap(this.usbBitmap);
				this.connectText.setText(R.string.text_connect_model_pc_to_m_usb);
				bottomPane.setVisibility(View.GONE);
				break;

			case 7:
				// Mode 7 shows the Wi-Fi image only while the ControlSocket control thread exists
				// and is active; otherwise the projection image and text are used.
				TcpComServer controlThread = ControlSocket.getInstance(app, null).controlThread;
				if (controlThread != null && controlThread.active) {
					if (this.wifiBitmap == null)
						this.wifiBitmap = BitmapFactory.decodeResource(res, R.drawable.connected_wifi, null);
					this.connectImage.setImageBitmap(this.wifiBitmap);
					this.connectText.setText(R.string.text_connect_model_pc_to_m_wifi);
					break;
				}

				if (this.projectionBitmap == null)
					this.projectionBitmap = BitmapFactory.decodeResource(res, R.drawable.connected_projection, null);
				this.connectImage.setImageBitmap(this.projectionBitmap);
				this.connectText.setText(R.string.text_connect_model_projection);
				break;

			case 4:
				if (this.usbBitmap == null)
					this.usbBitmap = BitmapFactory.decodeResource(res, R.drawable.connected_usb, null);
				this.connectImage.setImageBitmap(this.usbBitmap);
				this.connectText.setText(R.string.text_connect_model_m_to_m_otg);
				bottomPane.setVisibility(View.GONE);
				break;
			case 3:
			case 5:
				if (this.pcWifiBitmap == null)
					this.pcWifiBitmap = BitmapFactory.decodeResource(res, R.drawable.v_con_wp, null);
				this.connectImage.setImageBitmap(this.pcWifiBitmap);
				this.connectText.setText(R.string.text_connect_model_m_to_m);
				break;
				
			// For any other mode, a state of 3 on either lock shows the Wi-Fi image with empty
			// text and no bottom panel; otherwise the image is hidden but keeps its space, the
			// text reads not connected and the close button is relabelled back.
			default:
				if (wifiBitmap == null)
					this.wifiBitmap = BitmapFactory.decodeResource(res, R.drawable.connected_wifi, null);
			
				if(MaApplication.socketModeLock.state == 3 ||
						MaApplication.listenerModeLock.state == 3) {
					this.connectImage.setImageBitmap(this.wifiBitmap);
					this.connectText.setText("");
					bottomPane.setVisibility(View.GONE);
				}else {
					this.connectImage.setVisibility(View.INVISIBLE);

					this.connectText.setText(R.string.text_not_connected);

					this.closeButtonText.setText(R.string.btn_back);
				}
				
				break;
			}
			
			// Joins the ip_address value of every entry with a comma and space, in list order:
			// entries a and b give "a, b", and a single entry gives just its value.
			ArrayList<Map<String, String>> mobileIps = PhoneUtils.getAllIpAddresses();
			// A null or empty list hides the IP line, as does an empty joined result checked
			// below.
			if(mobileIps != null && !mobileIps.isEmpty()) {
				String ipAddress = "";
				boolean flag = true;
				for(Map<String, String> info : mobileIps) {
					if(flag) {
						ipAddress = info.get("ip_address");
						flag = false;
					}else
						ipAddress += ", " +info.get("ip_address");
				}
				
				if(!TextUtils.isEmpty(ipAddress)) {
					this.mobileIpText.setText(getString(R.string.ip, ipAddress));
					this.mobileIpText.setVisibility(View.VISIBLE);
				} else
					this.mobileIpText.setVisibility(View.GONE);
			}else
				this.mobileIpText.setVisibility(View.GONE);
			
			
			// The stored alias is used first; only an empty stored value falls back to the
			// device_alias key of the properties file, and the isEmpty check below hides the alias
			// line if neither source gives a value.
			String alias = this.app.prefs.getString("device_alias", "");
			if (alias.equals(""))
				alias = PhoneUtils.loadPropertyFromFile(this.tag, "/data/local/tmp/mobile_info.properties", "device_alias");
			
			if(!TextUtils.isEmpty(alias)) {
				try {
				// The alias is stored URL-encoded. An alias that is not valid URL encoding, such as
				// "50%", is kept raw.
				alias = URLDecoder.decode(alias, "utf-8");
				}catch(UnsupportedEncodingException | IllegalArgumentException e) {
					// keep the undecoded alias
				}
				
				
				this.aliasText.setText(getString(R.string.alias, alias));
				this.aliasText.setVisibility(View.VISIBLE);
				
			}else
				this.aliasText.setVisibility(View.GONE);
			
			this.updatePcVersion();
		}
		
		// onPause removes messages 1 to 3, so this delayed message is dropped if the fragment
		// pauses within 2000 ms.
		this.handler.sendEmptyMessageDelayed(2, 2000L);
		
		// Runs only while app.initialized is false. The flag is set just before message 3 is
		// scheduled, so later resumes skip this block; when the app is already exempt from battery
		// optimization, nothing is scheduled and the check repeats on the next resume.
		if (!this.app.initialized) {
			final boolean ignoringBatteryOptimizations;
			
			final Context context = this.requireContext();
			final String packageName = this.app.getPackageName();
			
			final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        if (powerManager != null)
	        	ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);
	        else
	        	ignoringBatteryOptimizations = false;
	        
			if (!ignoringBatteryOptimizations) {
				this.app.initialized = true;
				this.handler.sendEmptyMessageDelayed(3, 2000L);
			}
		}
	}

	@Override
	public final void onPause() {
		super.onPause();

		// Removes pending messages 1, 2 and 3, including the delayed 2 and 3 posted by onResume,
		// so none is delivered while the fragment is paused.
		this.handler.removeMessages(1);
		this.handler.removeMessages(2);
		this.handler.removeMessages(3);
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.handler = new androidx.appcompat.app.d_2(this, Looper.getMainLooper(), 16);
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.ap_connect_model_layout, container, false);
		
		// onResume writes to all these views, so they must be bound here; the Fragment lifecycle
		// calls onCreateView before onResume.
		this.connectImage = rootView.findViewById(R.id.img_connect);
		
		this.connectText = rootView.findViewById(R.id.text_connect);
		
		this.mobileIpText = rootView.findViewById(R.id.mobile_ip);
		this.aliasText = rootView.findViewById(R.id.alias);
		this.pcVersionText = rootView.findViewById(R.id.pc_version);
		

		this.closeButton = rootView.findViewById(R.id.button_close);
		this.closeButtonText = rootView.findViewById(R.id.button_close_text);
		this.bottomPanel = rootView.findViewById(R.id.panel_bottom);
		
		this.closeButton.setOnClickListener(new ConnectDialogClickListener(this, 6));
		
		return rootView;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		
		// Takes the same lock as onResume, so a bitmap is not recycled while it is being decoded
		// or set; nulling each field lets the lazy checks decode a fresh copy.
		synchronized (this.bitmapLock) {
			if (this.usbBitmap != null) {
				this.usbBitmap.recycle();
				this.usbBitmap = null;
			}
			if (this.wifiBitmap != null) {
				this.wifiBitmap.recycle();
				this.wifiBitmap = null;
			}
			if (this.pcWifiBitmap != null) {
				this.pcWifiBitmap.recycle();
				this.pcWifiBitmap = null;
			}
			if (this.projectionBitmap != null) {
				this.projectionBitmap.recycle();
				this.projectionBitmap = null;
			}
		}
	}
	
	public AlertDialog dialog;
	
}
