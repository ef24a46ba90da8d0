/*
 * Dumps every file under /system/usr/keylayout into one text view, each preceded by a banner with
 * its file name. Files are read line by line into a shared buffer. A file that fails to open is
 * logged and skipped. If reading fails partway, the banner and any lines already appended stay in
 * the output.
 */
package com.lornevan.totalcontrol.conf;

import android.os.Bundle;
import android.widget.TextView;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class SystemKeyMapActivity extends BaseActivity {

	public TextView keyMapValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_key_map_layout);
		keyMapValue = (TextView) findViewById(R.id.key_map_value);

		File dir = new File("/system/usr/keylayout");
		// listFiles returns null when the directory is missing or unreadable, which leads to the
		// fallback message. An empty directory instead gives empty text.
		File[] fileArr = dir.listFiles();
		if (fileArr != null) {
			StringBuffer sb = new StringBuffer();
			for (File file : fileArr) {
				BufferedReader reader = null;
				// Each file gets its own reader, which the finally block closes, so a failure in
				// one file does not stop the loop over the rest.
				try {
					reader = new BufferedReader(new FileReader(file));
					sb.append("###########################\n");
					sb.append("\t\t文件:" + file.getName() + "\n");
					sb.append("###########################\n");
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					sb.append("\n\n\n");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			keyMapValue.setText(sb.toString());
		} else {
			keyMapValue.setText("Can't read /system/usr/keylayout");
		}
	}
}
