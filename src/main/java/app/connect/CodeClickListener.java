/*
 * Click handler bound to a RemoteFragment that, by its type, either toggles whether the connect
 * code field is masked and saves the choice under SHOW_CONNECT_CODE, or copies the field's text to
 * the clipboard and confirms with a toast.
 */
package app.connect;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import com.lornevan.totalcontrol.R;

public final class CodeClickListener implements View.OnClickListener {
	/**
	 * 0: show/hide code
	 * 1: copy code to clipboard
	 */ 
	public final int type;
	public final RemoteFragment fragment;
	
	public CodeClickListener(final RemoteFragment fragment, final int type) {
		super();
		
		this.type = type;
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View v) {
		final SharedPreferences.Editor editor;
		
		switch (this.type) {
		case 0:
			editor = this.fragment.app.prefs.edit();
			
			// Toggles SHOW_CONNECT_CODE between 0 and 1. As in RemoteFragment.onResume, 1 masks the
			// code and any other stored value shows it, so the next click masks it.
			if (this.fragment.app.prefs.getInt("SHOW_CONNECT_CODE", 0) != 1) {
				editor.putInt("SHOW_CONNECT_CODE", 1);
				this.fragment.btnShowCode.setImageResource(R.drawable.pwd_show);
				this.fragment.mobileCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else {
				editor.putInt("SHOW_CONNECT_CODE", 0);
				this.fragment.btnShowCode.setImageResource(R.drawable.pwd_hide);
				this.fragment.mobileCode.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			// commit writes synchronously, so the new value is stored before the handler returns;
			// the icon and input type were already changed above.
			editor.commit();
			break;
		// Any type other than 0 copies, not only 1; the toast shows the same text that was placed
		// on the clipboard.
		default:
			final ClipboardManager clipboard = (ClipboardManager) this.fragment.app.getSystemService(Context.CLIPBOARD_SERVICE);
		    final ClipData clip = ClipData.newPlainText("label", fragment.mobileCode.getText());
		    clipboard.setPrimaryClip(clip);
			Toast.makeText(fragment.requireContext(), fragment.getString(R.string.copy_to, fragment.mobileCode.getText().toString()), Toast.LENGTH_LONG).show();
		}
		
		
		
	}

}
