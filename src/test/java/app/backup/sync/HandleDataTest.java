package app.backup.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import app.comm.ControlSocket;
import app.comm.Peer;
import app.config.RuntimeConfig;
import app.model.Packet;

import com.lornevan.totalcontrol.PhoneProviders;
import com.lornevan.totalcontrol.backupInfo.PermissionEmptyActivity;
import com.lornevan.totalcontrol.root.MaApplication;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
@Config(application = MaApplication.class)
public class HandleDataTest {

	/** The text of the next reply the phone sent the PC, checked to answer the command. */
	private static String reply(Peer pc, int command) throws Exception {
		Packet packet = pc.read();
		assertEquals(command, packet.command);
		return URLDecoder.decode(new String(packet.payload, 4, packet.payload.length - 4, "UTF-8"), "UTF-8");
	}

	/** Delete and restore run once the permission screen they open hands the pair to WorkerThread kind 3. */
	private static void permit(MaApplication app) throws Exception {
		Intent started = null;
		for (int i = 0; i < 250 && started == null; i++) {
			Thread.sleep(20);
			started = shadowOf(app).getNextStartedActivity();
		}
		Robolectric.buildActivity(PermissionEmptyActivity.class, started).create();
	}

	@Test
	public void thePcBacksUpContactsSmsAndCallLogAndRestoresThem() throws Exception {
		MaApplication app = (MaApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		PhoneProviders providers = Robolectric.setupContentProvider(PhoneProviders.class, "com.android.contacts");
		PhoneProviders smsProvider = Robolectric.setupContentProvider(PhoneProviders.class, "sms");
		ContentValues raw = new ContentValues();
		raw.putNull("account_type");
		long rawId = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
		ContentValues name = new ContentValues();
		name.put("raw_contact_id", rawId);
		name.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		name.put("data1", "Ada");
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
		ContentValues phone = new ContentValues();
		phone.put("raw_contact_id", rawId);
		phone.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		phone.put("data1", "5550100");
		phone.putNull("data2");
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
		ContentValues sms = new ContentValues();
		sms.put("address", "5550100");
		sms.put("body", "hello");
		sms.put("date", "1700000000000");
		sms.put("type", "1");
		app.getContentResolver().insert(Uri.parse("content://sms/"), sms);
		PhoneProviders callProvider = Robolectric.setupContentProvider(PhoneProviders.class, CallLog.AUTHORITY);
		callProvider.db.execSQL("INSERT INTO calls (number, type, date, duration, new) VALUES ('5550100', 1, 1700000000000, 42, 0)");

		// A socket left by an earlier test holds that test's application.
		Peer.stop(MaApplication.controlSocket);
		ControlSocket socket = new ControlSocket(app, null);
		MaApplication.controlSocket = socket;
		socket.start();
		try (Peer pc = Peer.connect(RuntimeConfig.controlPort)) {
			pc.send(1001, 0, new JSONObject().put("type", "contacts").toString());
			assertEquals(String.valueOf(rawId), new JSONArray(reply(pc, 1001)).getJSONObject(0).getString("contactId"));
			pc.send(1002, 0, new JSONObject().put("type", "contacts").put("start", 0).put("end", 10).toString());
			JSONArray contacts = new JSONArray(reply(pc, 1002));
			assertEquals("Ada", contacts.getJSONObject(0).getString("displayName"));
			assertEquals("5550100", contacts.getJSONObject(0).getJSONArray("phone").getJSONObject(0).getString("phoneNumber"));
			pc.send(1002, 0, new JSONObject().put("type", "sms").put("start", 0).put("end", 10).toString());
			JSONArray messages = new JSONArray(reply(pc, 1002));
			assertEquals("hello", messages.getJSONObject(0).getString("body"));
			pc.send(1002, 0, new JSONObject().put("type", "calllog").put("start", 0).put("end", 10).toString());
			JSONArray calls = new JSONArray(reply(pc, 1002));
			assertEquals(1, calls.length());
			assertEquals("{\"number\":\"5550100\",\"type\":\"1\",\"date\":\"1700000000000\",\"duration\":\"42\"}", calls.getString(0));

			pc.send(1003, 0, new JSONObject().put("type", "contacts").put("ids", new JSONArray().put(String.valueOf(rawId))).toString());
			permit(app);
			assertEquals("{\"result\":true}", reply(pc, 1003));
			assertEquals(0, providers.db.compileStatement("SELECT count(*) FROM data").simpleQueryForLong());
			// A phone row without a type restores as a mobile number instead of failing the batch.
			pc.send(1007, 0, new JSONObject().put("type", "contacts").put("rule", 1).put("data", contacts).toString());
			permit(app);
			assertEquals("{\"result\":true}", reply(pc, 1007));
			Cursor restored = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
			assertTrue(restored.moveToFirst());
			assertEquals("5550100", restored.getString(restored.getColumnIndex("data1")));
			assertEquals(String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE), restored.getString(restored.getColumnIndex("data2")));
			restored.close();
			smsProvider.db.execSQL("DELETE FROM sms");
			// The exported messages restore with their dates as the provider keeps them.
			pc.send(1007, 0, new JSONObject().put("type", "sms").put("data", messages).toString());
			permit(app);
			assertEquals("{\"result\":true}", reply(pc, 1007));
			assertEquals("1700000000000", smsProvider.db.compileStatement("SELECT date FROM sms").simpleQueryForString());
			// A restore that first asks for the SMS role keeps the app that had it, to give it back.
			ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
			pc.send(1007, 0, new JSONObject().put("type", "sms").put("data", messages).toString());
			permit(app);
			assertEquals("{\"result\":false}", reply(pc, 1007));
			ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
			pc.send(1007, 0, new JSONObject().put("type", "sms").put("data", messages).toString());
			permit(app);
			assertEquals("{\"result\":true}", reply(pc, 1007));
			assertEquals("com.example.sms", app.getSharedPreferences("sigmaBackup", 0).getString("defaultSmsApp", ""));
			callProvider.db.execSQL("DELETE FROM calls");
			pc.send(1007, 0, new JSONObject().put("type", "calllog").put("data", calls).toString());
			permit(app);
			assertEquals("{\"result\":true}", reply(pc, 1007));
			assertEquals(1700000000000L, callProvider.db.compileStatement("SELECT date FROM calls WHERE number = '5550100' AND duration = 42").simpleQueryForLong());
		} finally {
			Peer.stop(socket);
		}
	}
}
