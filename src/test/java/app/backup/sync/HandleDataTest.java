package app.backup.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;

import app.accessibility.AccessibilityUtils;
import app.comm.ControlSocket;
import app.model.Packet;

import com.lornevan.totalcontrol.backupInfo.PermissionEmptyActivity;
import com.lornevan.totalcontrol.root.MaApplication;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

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

	/** The contacts and SMS providers of a phone, over SQLite, with the columns PhoneInfoUtil uses. */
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
			return true;
		}

		private static String and(String a, String b) {
			return b == null ? a : a + " AND (" + b + ")";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if ("sms".equals(uri.getAuthority()))
				return db.query("sms", projection, selection, args, null, null, sort);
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

	private static Packet command(int command, JSONObject body) throws Exception {
		byte[] text = URLEncoder.encode(body.toString(), "UTF-8").getBytes();
		byte[] payload = new byte[4 + text.length];
		System.arraycopy(AccessibilityUtils.intToBytes(text.length), 0, payload, 0, 4);
		System.arraycopy(text, 0, payload, 4, text.length);
		return new Packet(payload, command, 0);
	}

	/** The text of the next reply the phone queued for the PC, checked to answer the command. */
	private static String reply(ControlSocket socket, int command) throws Exception {
		Packet packet = socket.sendQueue.poll(5, TimeUnit.SECONDS);
		assertEquals(command, packet.command);
		return URLDecoder.decode(new String(packet.payload, 4, packet.payload.length - 4, "UTF-8"), "UTF-8");
	}

	@Test
	public void thePcBacksUpContactsAndSmsAndRestoresThem() throws Exception {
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

		// A socket left by an earlier test holds that test's application.
		MaApplication.controlSocket = null;
		ControlSocket socket = ControlSocket.getInstance(app, null);
		socket.handleCommand(null, command(1001, new JSONObject().put("type", "contacts")));
		assertEquals(String.valueOf(rawId), new JSONArray(reply(socket, 1001)).getJSONObject(0).getString("contactId"));
		socket.handleCommand(null, command(1002, new JSONObject().put("type", "contacts").put("start", 0).put("end", 10)));
		JSONArray contacts = new JSONArray(reply(socket, 1002));
		assertEquals("Ada", contacts.getJSONObject(0).getString("displayName"));
		assertEquals("5550100", contacts.getJSONObject(0).getJSONArray("phone").getJSONObject(0).getString("phoneNumber"));
		socket.handleCommand(null, command(1002, new JSONObject().put("type", "sms").put("start", 0).put("end", 10)));
		JSONArray messages = new JSONArray(reply(socket, 1002));
		assertEquals("hello", messages.getJSONObject(0).getString("body"));

		// Delete and restore run once the permission screen hands the pair to WorkerThread kind 3.
		socket.handleCommand(null, command(1003, new JSONObject().put("type", "contacts").put("ids", new JSONArray().put(String.valueOf(rawId)))));
		Robolectric.buildActivity(PermissionEmptyActivity.class, shadowOf(app).getNextStartedActivity()).create();
		HandleData data = socket.handleData;
		assertEquals("{\"result\":true}", reply(socket, 1003));
		assertEquals(0, providers.db.compileStatement("SELECT count(*) FROM data").simpleQueryForLong());
		// An empty phone type restores as a mobile number instead of failing the batch.
		data.restoreObjects(command(1007, new JSONObject().put("type", "contacts").put("rule", 1).put("data", contacts)));
		assertEquals("{\"result\":true}", reply(socket, 1007));
		Cursor restored = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		assertTrue(restored.moveToFirst());
		assertEquals("5550100", restored.getString(restored.getColumnIndex("data1")));
		assertEquals(String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE), restored.getString(restored.getColumnIndex("data2")));
		restored.close();
		smsProvider.db.execSQL("DELETE FROM sms");
		JSONObject again = new JSONObject().put("address", "5550100").put("body", "hello").put("date", "1700000000000").put("type", "1");
		data.restoreObjects(command(1007, new JSONObject().put("type", "sms").put("data", new JSONArray(Arrays.asList(again)))));
		assertEquals("{\"result\":true}", reply(socket, 1007));
		assertEquals(1, smsProvider.db.compileStatement("SELECT count(*) FROM sms").simpleQueryForLong());
	}
}
