package app.backup.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import app.comm.ControlSocket;
import app.comm.Peer;
import app.config.RuntimeConfig;
import app.model.Packet;

import com.lornevan.totalcontrol.backupInfo.PermissionEmptyActivity;
import com.lornevan.totalcontrol.root.MaApplication;

import java.net.URLDecoder;
import java.util.Arrays;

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

	/** The contacts, SMS and call log providers of a phone, over SQLite, with the columns PhoneInfoUtil uses. */
	public static class Providers extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, account_name TEXT)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data4 TEXT, data15 BLOB)");
			db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, (SELECT coalesce(data1, data2) FROM data d WHERE d.raw_contact_id = r._id AND mimetype = '"
					+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name, EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id = r._id AND mimetype = '"
					+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM raw_contacts r");
			db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, person TEXT, body TEXT, date TEXT, type TEXT, read TEXT)");
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER, duration INTEGER, new INTEGER)");
			return true;
		}

		private static String and(String a, String b) {
			return b == null ? a : a + " AND (" + b + ")";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if ("sms".equals(uri.getAuthority()))
				return db.query("sms", projection, selection, args, null, null, sort);
			if (CallLog.AUTHORITY.equals(uri.getAuthority()))
				return db.query("calls", projection, selection, args, null, null, sort,
						uri.getQueryParameter("limit") == null ? null : uri.getQueryParameter("offset") + "," + uri.getQueryParameter("limit"));
			String path = uri.getPath();
			if (path.equals("/contacts"))
				return db.query("contacts", projection, selection, args, null, null, sort);
			if (path.equals("/data/phones"))
				return db.query("data", projection, and("mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'", selection), args, null, null, sort);
			if (path.equals("/data/emails"))
				return db.query("data", projection, and("mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'", selection), args, null, null, sort);
			return db.query("data", projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			long id;
			if ("sms".equals(uri.getAuthority())) {
				id = db.insert("sms", null, values);
			} else if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
				if (!"/calls".equals(uri.getPath()))
					throw new IllegalArgumentException("Unknown URL " + uri);
				id = db.insert("calls", null, values);
			} else if (uri.getPath().equals("/raw_contacts")) {
				id = db.insert("raw_contacts", null, values);
				db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
			} else {
				id = db.insert("data", null, values);
				db.execSQL("UPDATE data SET contact_id = raw_contact_id WHERE _id = " + id);
			}
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			String path = uri.getPath();
			int n = db.delete(path.equals("/raw_contacts") ? "raw_contacts" : "data", selection, args);
			db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
			return n;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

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
		Providers providers = Robolectric.setupContentProvider(Providers.class, "com.android.contacts");
		Providers smsProvider = Robolectric.setupContentProvider(Providers.class, "sms");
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
		phone.put("data2", "");
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
		ContentValues sms = new ContentValues();
		sms.put("address", "5550100");
		sms.put("body", "hello");
		sms.put("date", "1700000000000");
		sms.put("type", "1");
		app.getContentResolver().insert(Uri.parse("content://sms/"), sms);
		Providers callProvider = Robolectric.setupContentProvider(Providers.class, CallLog.AUTHORITY);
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
			// An empty phone type restores as a mobile number instead of failing the batch.
			pc.send(1007, 0, new JSONObject().put("type", "contacts").put("rule", 1).put("data", contacts).toString());
			permit(app);
			assertEquals("{\"result\":true}", reply(pc, 1007));
			Cursor restored = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
			assertTrue(restored.moveToFirst());
			assertEquals("5550100", restored.getString(restored.getColumnIndex("data1")));
			assertEquals(String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE), restored.getString(restored.getColumnIndex("data2")));
			restored.close();
			smsProvider.db.execSQL("DELETE FROM sms");
			JSONObject again = new JSONObject().put("address", "5550100").put("body", "hello").put("date", "1700000000000").put("type", "1");
			pc.send(1007, 0, new JSONObject().put("type", "sms").put("data", new JSONArray(Arrays.asList(again))).toString());
			permit(app);
			assertEquals("{\"result\":true}", reply(pc, 1007));
			assertEquals(1, smsProvider.db.compileStatement("SELECT count(*) FROM sms").simpleQueryForLong());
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
