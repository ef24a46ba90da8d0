/*
 * Backs up and restores a device's contacts, call log and SMS through Android content providers,
 * moving each record as a JSONObject whose keys the readers and writers share. The get methods
 * turn provider rows into JSON array strings, some in pages; the permission-checking id listers
 * return a one-element marker array instead when the read permission is missing. The add and
 * update methods turn such objects back into ContentProviderOperation batches or single inserts,
 * and the ByRule methods first delete or filter same-name contacts found by queryContactIdsByName.
 * setDefaultSmsApp saves the current default SMS package in the sigmaBackup preferences before
 * asking for the role, and restoreDefaultSmsApp hands the role back to that saved package.
 */
package app.config;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;
import android.util.Base64;
import android.util.Log;

import projection.ShellCommandTask;

import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.backupInfo.PermissionEmptyActivity;
import com.lornevan.totalcontrol.root.MaApplication;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members except active and deactivate are static, so the provider methods share no instance
 * state; each one takes the Context or MaApplication whose ContentResolver it uses.
 */
public final class PhoneInfoUtil {

    /**
     * Instance flag that deactivate clears; none of the static methods read or set it.
     */
    public boolean active;

    public PhoneInfoUtil() {}

    /**
     * The int argument is ignored, so this builds the same object as the no-argument constructor.
     */
    public PhoneInfoUtil(int unused) {}

    /**
     * @param limitStart All contact information at the starting position of paging.
     * @param limitEnd All contact information at the end of paging.
     * @return all contacts data encoded jsonarray string.
     */
    public static String getContactsInfo(MaApplication application, int limitStart, int limitEnd) {
        // Builds one JSONObject per contact with contactId, displayName, email, organization and
        // iconBytes, plus phone only for contacts with numbers; these are the keys the add and
        // update methods read back. The page is carried in the sort string: limitStart 40 and
        // limitEnd 60 give "limit 40,20", which is rows 40 to 59 in localized name order. Any
        // exception stops the walk and is logged, and the rows gathered so far are still returned,
        // so a failing page comes back short rather than empty.
        JSONArray contactsDataArray = new JSONArray();
        // Get all contact ids.
        Cursor cursor = application.getContentResolver().query(
                Contacts.CONTENT_URI, null, null, null, "display_name COLLATE LOCALIZED ASC limit " + limitStart + "," + (limitEnd - limitStart));
        // The outer cursor is closed in finally on every path, including when a nested query
        // throws partway through a contact.
        try {
            // If the contacts existed.
            if (cursor.moveToFirst()) {
                // get index values of contact id and contact display nanme.
                int idFieldColumnIndex = cursor.getColumnIndex(Contacts._ID);
                int displayNameFieldColumnIndex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
                do {
                    // Get one contact json object.
                    JSONObject contactInfoJsonObject = new JSONObject();

                    // Get one contact id.
                    String contactId = cursor.getString(idFieldColumnIndex);
                    String contactDisplayName = cursor.getString(displayNameFieldColumnIndex);

                    // HAS_PHONE_NUMBER gates the phone query, so a contact without numbers gets no
                    // phone key at all, while the email and organization keys are always written,
                    // even as empty arrays.
                    int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER));

                    // Add contact id and display name fields.
                    contactInfoJsonObject.put("contactId", Integer.parseInt(contactId));
                    // contactId goes in as an int parsed from the _ID string, unlike
                    // getContactIds, which keeps it as a string.
                    contactInfoJsonObject.put("displayName", contactDisplayName);

                    JSONArray phoneNumberJsonArray = new JSONArray();
                    // Get all phone number related to current contact id.
                    if (hasPhoneNumber > 0) {
                        // contactId comes from the _ID column, so the number spliced into this
                        // selection is a numeric string. For phone rows, data1 and data2 are the
                        // Data columns that hold the number and its numeric type code.
                        Cursor phoneNumberCursor = application.getContentResolver().query(
                                Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId, null, null);
                        if (phoneNumberCursor.moveToFirst()) {
                            do {
                                JSONObject phoneNumberJsonObject = new JSONObject();
                                String phoneNumber = phoneNumberCursor.getString(
                                        phoneNumberCursor.getColumnIndex("data1"));
                                String phoneCategory = phoneNumberCursor.getString(
                                        phoneNumberCursor.getColumnIndex("data2"));
                                phoneNumberJsonObject.put("phoneNumber", phoneNumber);
                                // A null type becomes an empty string, which the add methods later
                                // turn into TYPE_MOBILE.
                                phoneNumberJsonObject.put("phoneType", phoneCategory == null ? "" : phoneCategory);
                                phoneNumberJsonArray.put(phoneNumberJsonObject);
                            } while (phoneNumberCursor.moveToNext());
                        }
                        contactInfoJsonObject.put("phone", phoneNumberJsonArray);
                        phoneNumberCursor.close();
                    }

                    // Get all email address related to current contact id.
                    Cursor emailAddressCursor = application.getContentResolver().query(Email.CONTENT_URI, null,
                            Email.CONTACT_ID + " = " + contactId, null, null);
                    JSONArray emailAddressJsonArray = new JSONArray();
                    // For email rows, data2 is the numeric type code and data1 the address; a null
                    // type is written as an empty string and restored as TYPE_WORK.
                    if (emailAddressCursor.moveToFirst()) {
                        do {
                            String emailType = emailAddressCursor.getString(emailAddressCursor.getColumnIndex("data2"));
                            String emailValue = emailAddressCursor.getString(emailAddressCursor.getColumnIndex("data1"));

                            JSONObject emailAddressJsonObject = new JSONObject();
                            emailAddressJsonObject.put("emailValue", emailValue);
                            emailAddressJsonObject.put("emailType", emailType == null ? "" : emailType);

                            emailAddressJsonArray.put(emailAddressJsonObject);
                        } while (emailAddressCursor.moveToNext());
                    }
                    contactInfoJsonObject.put("email", emailAddressJsonArray);
                    emailAddressCursor.close();

                    // The organization MIMETYPE is spliced in as a quoted literal, while the
                    // contact id is bound through the ? placeholder with orderWhereParams.
                    String orderWhere = ContactsContract.Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "='" + Organization.CONTENT_ITEM_TYPE + "'";
                    String[] orderWhereParams = new String[]{contactId};

                    // Only _ID, COMPANY and TITLE are fetched. Each organization row becomes its
                    // own object, so a contact with two employers yields two entries in the
                    // organization array.
                    Cursor orgCursor = application.getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[] {
                                    ContactsContract.Data._ID,
                                    Organization.COMPANY,
                                    Organization.TITLE },
                            orderWhere,
                            orderWhereParams,
                            null);

                    JSONArray orgArray = new JSONArray();
                    if(orgCursor.moveToFirst()) {
                        do {
                            JSONObject orgJsonObject = new JSONObject();
                            String company = orgCursor.getString(orgCursor.getColumnIndex(Organization.COMPANY));
                            String tile = orgCursor.getString(orgCursor.getColumnIndex(Organization.TITLE));
                            // Null company or title becomes an empty string because JSONObject.put
                            // with a null value drops the key, and the restore side's getString
                            // would then throw for that entry.
                            if(company == null){
                                company = "";
                            }
                            orgJsonObject.put("company", company);
                            if(tile == null){
                                tile = "";
                            }
                            orgJsonObject.put("title", tile);
                            orgArray.put(orgJsonObject);
                        } while(orgCursor.moveToNext());
                    }
                    contactInfoJsonObject.put("organization", orgArray);
                    orgCursor.close();

                    ContentResolver resolver = application.getContentResolver();
                    // Photo rows are found the same way, with the contact id bound and the photo
                    // MIMETYPE as a literal.
                    Cursor cursorPhoto = resolver.query(ContactsContract.Data.CONTENT_URI, null,  ContactsContract.Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "='" + Photo.CONTENT_ITEM_TYPE + "'", new String[] { String.valueOf(contactId) }, null);
                    // Starts as a zero-length array, so a contact with no photo row still takes
                    // the encoding branch below rather than the null branch.
                    byte[] photoBytes ="".getBytes();
                    if (cursorPhoto.moveToFirst()) {
                        do {
                            // Each row overwrites photoBytes, so when there are several photo rows
                            // the last one read is exported; a row whose PHOTO blob is null leaves
                            // photoBytes null.
                            photoBytes = cursorPhoto.getBlob(cursorPhoto.getColumnIndex(Photo.PHOTO));
                        } while (cursorPhoto.moveToNext());
                    }

                    // A null blob is stored as an empty string, which every restore and update
                    // path skips instead of decoding. Base64.DEFAULT inserts line breaks in long
                    // output, and the restore decodes with the same flag.
                    if(photoBytes != null){
                        String iconBytesStr = Base64.encodeToString(photoBytes, Base64.DEFAULT);
                        contactInfoJsonObject.put("iconBytes", iconBytesStr);
                    } else {
                        contactInfoJsonObject.put("iconBytes", "");
                    }
                    cursorPhoto.close();

                    // A contact is appended only after all its sub-queries finish, so an exception
                    // inside one contact leaves that contact and all later ones out.
                    contactsDataArray.put(contactInfoJsonObject);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("BackupAndRestorePhoneInfoUtil", "get All contact information error: " + e.getMessage());
        } finally {
            // Close resources.
            if (cursor != null) {
                cursor.close();
            }
        }
        contactsDataArray.toString();
        return contactsDataArray.toString();
    }

    /**
     * Get all contact ids
     * @return contact ids encoded jsonarray string.
     */
    public static String getContactIds(MaApplication application) {
        // Lists every contact _ID as a string under contactId, with no sort order and no paging.
        JSONArray contactIdsJsonArray = new JSONArray();
        // Check read contacts permission.
        int permissionCheck = application.checkSelfPermission(Manifest.permission.READ_CONTACTS);
        // When READ_CONTACTS is missing, the permission request is started but not awaited. The
        // same check value then returns a one-element array holding {"permission": "no
        // permission!"} instead of ids, so callers must recognise that marker object before
        // reading contactId.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            PermissionEmptyActivity.requestBackupPermission(application);
        }
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            JSONObject permissionObject = new JSONObject();
            try {
                permissionObject.put("permission", "no permission!");
                contactIdsJsonArray.put(permissionObject);
                contactIdsJsonArray.toString();
                return contactIdsJsonArray.toString();
            } catch (JSONException e) {
                // If building the marker throws, control falls through to the query below.
                e.printStackTrace();
            }
        }
        // The cursor to hold the result set of the query.
        Cursor cursor = null;
        try {
            // Get all contact ids.
            cursor = application.getContentResolver().query(
                    Contacts.CONTENT_URI, null, null, null, null);
            // If the contacts existed.
            if (cursor.moveToFirst()) {
                // get index value of contact id.
                int idFieldColumnIndex = cursor.getColumnIndex(Contacts._ID);
                do {
                    // Get one contact json object.
                    JSONObject contactJsonObject = new JSONObject();

                    // Add contact id field.
                    contactJsonObject.put("contactId", cursor.getString(idFieldColumnIndex));
                    // Add new json object to result array.
                    contactIdsJsonArray.put(contactJsonObject);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("BackupAndRestorePhoneInfoUtil", "get All contact information only with id error: " + e.getMessage());
        } finally {
            // Close resources.
            if (cursor != null) {
                cursor.close();
            }
        }

        contactIdsJsonArray.toString();
        return contactIdsJsonArray.toString();
    }

    /**
     * Add contacts to phone by rule strategy.
     * @param contactsJsonArray All contacts backup data to restore.
     * @param restoreRule The rule of restore contacts.
     *                    1. add all 2. replace same-name contacts 3. skip same-name contacts
     * @return true-successful, false-failed.
     */
    public static boolean addContactsByRule(MaApplication application, ArrayList contactsJsonArray, int restoreRule) {
        // An unknown restoreRule neither deletes nor adds, yet returns true. Only JSONException is
        // caught here, so an element that is not a JSONObject raises ClassCastException to the
        // caller.
        contactsJsonArray.toString();
        try {
            if (restoreRule == 1) {
                return PhoneInfoUtil.addBatchContacts(application, contactsJsonArray);
            } else if (restoreRule == 2) {
                // Restore and replace.
                // Get all current same name contact ids in phone to delete, and add these contact later.
                ArrayList sameNameContactIds = new ArrayList();
                // Ids for every incoming name are gathered first so that all deletions go out in
                // one batch; a name that appears twice in the list contributes its ids twice.
                for (int i = 0; i < contactsJsonArray.size(); i++) {
                    JSONObject oldContactObject = (JSONObject) contactsJsonArray.get(i);
                    String contactName = oldContactObject.getString("displayName");
                    ArrayList sameContactIds = queryContactIdsByName(application, contactName);
                    sameNameContactIds.addAll(sameContactIds);
                }
                // Delete contacts by old contact ids.
                if (sameNameContactIds.size() > 0) {
                    // The deletion batch is applied before the add batch, so if addBatchContacts
                    // then fails, the matched contacts are already gone.
                    PhoneInfoUtil.deleteContactsByIds(application, sameNameContactIds);
                }
                sameNameContactIds.toString();
                return PhoneInfoUtil.addBatchContacts(application, contactsJsonArray);
            } else if (restoreRule == 3) {
                // Only restore new contacts and ignore existed contacts.
                for (int i = 0; i < contactsJsonArray.size(); i++) {
                    JSONObject oldContactObject = (JSONObject) contactsJsonArray.get(i);
                    String contactName = oldContactObject.getString("displayName");
                    ArrayList sameContactIds = queryContactIdsByName(application, contactName);
                    if(sameContactIds.size() != 0) {
                        // The removal changes the caller's list in place, so after rule 3 the
                        // passed ArrayList holds only the contacts that were sent to
                        // addBatchContacts.
                        contactsJsonArray.remove(oldContactObject);
                        // Stay on this index, the next contact moved into it.
                        i--;
                        sameContactIds.toString();
                    }
                }
                return PhoneInfoUtil.addBatchContacts(application, contactsJsonArray);
            } else {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("BackupAndRestorePhoneInfoUtil", "addBatchContactByRule: error："+e.getMessage());
            return false;
        }
    }

    /**
     * Add one contact to phone by rule strategy.
     * @param contactJsonObject contact backup data to restore.
     * @param restoreRule The rule of restore contacts.
     *                    1. add 2. replace same-name contacts 3. skip if a same-name contact exists
     * @return true-successful, false-failed.
     */
    public static boolean addOneContactByRule(int restoreRule, MaApplication application, JSONObject contactJsonObject) {
        // Applies the same three rules as addContactsByRule to one object. Rule 2 deletes each
        // match with its own deleteContactById call rather than one batch. Every exception,
        // including a non-numeric id, is caught and logged, and the method returns false.
        contactJsonObject.toString();
        try {
            if (restoreRule == 1) {
                return PhoneInfoUtil.addOneContact(application, contactJsonObject);
            } else if (restoreRule == 2) {
                // Restore and replace.
                // Get all current same name contact ids in phone to delete, and add these contact later.
                String contactName = contactJsonObject.getString("displayName");
                ArrayList sameNameContactIds = queryContactIdsByName(application, contactName);
                sameNameContactIds.toString();
                // Delete contacts by old contact ids.
                for (Object sameNameContactId : sameNameContactIds) {
                    // Ids from queryContactIdsByName are String objects, hence the cast before
                    // Long.parseLong. The boolean from deleteContactById is ignored, so a match
                    // that deletes nothing still leads to the add.
                    PhoneInfoUtil.deleteContactById(application, Long.parseLong((String) sameNameContactId));
                }
                return PhoneInfoUtil.addOneContact(application, contactJsonObject);
            } else if (restoreRule == 3) {
                // Only restore new contacts and ignore existed contacts.
                String contactName = contactJsonObject.getString("displayName");
                ArrayList sameNameContactIds = queryContactIdsByName(application, contactName);
                // When a same-name contact exists, nothing is written and the method still returns
                // true, so a skip and a successful add give the same result.
                if(sameNameContactIds.size() == 0) {
                    return PhoneInfoUtil.addOneContact(application, contactJsonObject);
                } else {
                    sameNameContactIds.toString();
                }
                return true;
            } else {
                return true;
            }
        } catch (Exception e) {
            Log.e("BackupAndRestorePhoneInfoUtil", "addOneContactByRule error：", e);
            return false;
        }
    }

    /**
     * Add contacts to phone.
     * @return true - success, false - failed.
     */
    public static boolean addBatchContacts(Context context, ArrayList contactArray) {
        // Builds one batch for the whole list. Each contact gets a RawContacts insert with a null
        // account type and name, followed by Data inserts for name, phones, emails, organizations
        // and photo that point back at it. An exception while building, such as a missing key or a
        // non-numeric type, means applyBatch is never called and nothing is written; an exception
        // from applyBatch also gives false.
        contactArray.size();
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (int i = 0; i < contactArray.size(); i++) {
                // rawContactInsertIndex is the position this contact's raw-contact insert takes in
                // operations, and its Data rows back-reference that position to get the new
                // RAW_CONTACT_ID. Example: contact 0 adds a raw row, a name and two phones at
                // indices 0 to 3, so contact 1's raw insert sits at index 4 and its rows refer to
                // 4.
                int rawContactInsertIndex = operations.size();
                JSONObject contactInfoJsonObject = (JSONObject) contactArray.get(i);
                // withYieldAllowed marks the raw-contact insert, the first operation of each
                // contact, as a point where the provider may yield during the long batch.
                operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).withYieldAllowed(true).build());
                // The whole display name is written as the GIVEN_NAME of a StructuredName row; no
                // family name is set.
                if (contactInfoJsonObject.has("displayName")) {
                    String contactDisplayName = contactInfoJsonObject.getString("displayName");
                    // Add contact display name.
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contactDisplayName)
                            .build());
                }
                if (contactInfoJsonObject.has("phone")) {
                    JSONArray phoneJsonArray = contactInfoJsonObject.getJSONArray("phone");
                    for (int j = 0; j < phoneJsonArray.length(); j++) {
                        JSONObject phoneJsonObject = phoneJsonArray.getJSONObject(j);
                        String phoneNumber = phoneJsonObject.getString("phoneNumber");
                        // phoneType is a decimal integer string as read from data2; an empty one
                        // (a row without a type) gives TYPE_MOBILE.
                        String phoneType = phoneJsonObject.getString("phoneType");
                        // Rows with an empty number are skipped before the type is parsed, so a
                        // non-numeric type aborts the batch only when its number is non-empty.
                        if ("".equals(phoneNumber)) {
                            continue;
                        }
                        // Add phone number.
                        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, !"".equals(phoneType) ? Integer.parseInt(phoneType) : ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                .build());
                    }
                }
                if (contactInfoJsonObject.has("email")) {
                    JSONArray emailJsonArray = contactInfoJsonObject.getJSONArray("email");
                    for (int j = 0; j < emailJsonArray.length(); j++) {
                        JSONObject emailJsonObject = emailJsonArray.getJSONObject(j);
                        String emailAddressValue = emailJsonObject.getString("emailValue");
                        String emailAddressType = emailJsonObject.getString("emailType");
                        // Empty addresses are skipped. An empty type becomes TYPE_WORK, and any
                        // other value must parse as an int, or the whole list fails.
                        if ("".equals(emailAddressValue)) {
                            continue;
                        }
                        // Add email address.
                        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, emailAddressValue)
                                .withValue(ContactsContract.CommonDataKinds.Email.TYPE,!"".equals(emailAddressType) ? Integer.parseInt(emailAddressType) : ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                                .build());
                    }
                }

                if (contactInfoJsonObject.has("organization")) {
                    JSONArray oraArray = contactInfoJsonObject.getJSONArray("organization");
                    for (int j = 0; j < oraArray.length(); j++) {
                        JSONObject orgJsonObject = oraArray.getJSONObject(j);

                        // Organization entries are written as they come, even when both company
                        // and title are empty strings.
                        String insert_company = orgJsonObject.getString("company");
                        String insert_title = orgJsonObject.getString("title");

                        operations.add(ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, insert_company)
                                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, insert_title)
                                .build());
                    }
                }
                if (contactInfoJsonObject.has("iconBytes")) {
                    String iconBytesStr = contactInfoJsonObject.getString("iconBytes");
                    byte[] iconBytes;
                    // An empty iconBytes string adds no photo row. continue is enough here because
                    // the photo is the last part built for a contact, so it only moves on to the
                    // next contact.
                    if(iconBytesStr == "" || "".equals(iconBytesStr)){
                        continue;
                    }
                    // Base64.decode throws IllegalArgumentException on malformed text, and the
                    // outer catch turns that into false for the whole list.
                    iconBytes = Base64.decode(iconBytesStr, Base64.DEFAULT);
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE) //添加头像的内容
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, iconBytes)
                            .build());
                }
            }
            // All operations go to the contacts authority in one call. The loop only reads each
            // result's uri, and the method returns true once applyBatch returns.
            ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            for (ContentProviderResult result : results) {
                result.uri.toString();
            }
            return true;
        } catch (Exception e) {
            // The exception is neither logged nor rethrown; the caller only sees false.
            e.getMessage();
        }
        return false;
    }

    /**
     * Add one contacts to phone.
     * @return true - success, false - failed.
     */
    public static boolean addOneContact(Context context, JSONObject contactInfoJsonObject) {
        // Writes one contact with the same rows as one entry of addBatchContacts, but as its own
        // batch. The raw-contact insert is always operation 0, so every Data row back-references
        // index 0.
        Objects.toString(contactInfoJsonObject);
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).withYieldAllowed(true).build());
            if (contactInfoJsonObject.has("displayName")) {
                String contactDisplayName = contactInfoJsonObject.getString("displayName");
                // Add contact display name.
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contactDisplayName)
                        .build());
            }
            if (contactInfoJsonObject.has("phone")) {
                JSONArray phoneJsonArray = contactInfoJsonObject.getJSONArray("phone");
                for (int j = 0; j < phoneJsonArray.length(); j++) {
                    JSONObject phoneJsonObject = phoneJsonArray.getJSONObject(j);
                    String phoneNumber = phoneJsonObject.getString("phoneNumber");
                    String phoneType = phoneJsonObject.getString("phoneType");
                    if ("".equals(phoneNumber)) {
                        continue;
                    }
                    // Add phone number.
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, !"".equals(phoneType) ? Integer.parseInt(phoneType) : ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                            .build());
                }
            }
            if (contactInfoJsonObject.has("email")) {
                JSONArray emailJsonArray = contactInfoJsonObject.getJSONArray("email");
                for (int j = 0; j < emailJsonArray.length(); j++) {
                    JSONObject emailJsonObject = emailJsonArray.getJSONObject(j);
                    String emailAddressValue = emailJsonObject.getString("emailValue");
                    String emailAddressType = emailJsonObject.getString("emailType");
                    if ("".equals(emailAddressValue)) {
                        continue;
                    }
                    // Add email address.
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, emailAddressValue)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE,!"".equals(emailAddressType) ? Integer.parseInt(emailAddressType) : ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                            .build());
                }
            }

            if (contactInfoJsonObject.has("organization")) {
                JSONArray oraArray = contactInfoJsonObject.getJSONArray("organization");
                for (int j = 0; j < oraArray.length(); j++) {
                    JSONObject orgJsonObject = oraArray.getJSONObject(j);

                    String insert_company = orgJsonObject.getString("company");
                    String insert_title = orgJsonObject.getString("title");

                    operations.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, insert_company)
                            .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, insert_title)
                            .build());
                }
            }
            if (contactInfoJsonObject.has("iconBytes")) {
                String iconBytesStr = contactInfoJsonObject.getString("iconBytes");
                byte[] iconBytes;
                // The empty branch is the skip: an empty iconBytes string adds no photo row.
                if(iconBytesStr == "" || "".equals(iconBytesStr)){

                }else {
                    iconBytes = Base64.decode(iconBytesStr, Base64.DEFAULT);
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE) //添加头像的内容
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, iconBytes)
                            .build());
                }
            }
            ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            // applyBatch returns one result per operation, and operations always holds the
            // raw-contact insert, so a null or empty result array is logged and reported as
            // failure.
            if (results == null || results.length == 0){
                Log.e("BackupAndRestorePhoneInfoUtil", "addBatchContact has no permission...");
                return false;
            }

            return true;
        } catch (Exception e) {
            e.getMessage();
        }
        return false;
    }

    /**
     * Add one contact to phone.
     * @return contactId - success, 0-failed.
     */
    public static int  addOneContactWithId(MaApplication application, JSONObject contactJsonObject) {
        // Returns addContactAndGetId's value: the new aggregate contact id, 0 on failure, or -1
        // when the id lookup threw before any row was read.
        contactJsonObject.toString();
        try {
            return PhoneInfoUtil.addContactAndGetId(application, contactJsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BackupAndRestorePhoneInfoUtil", "addOneContactByRule error："+e.getMessage());
            return 0;
        }
    }

    /**
     * Add one contacts to phone.
     * @return contactId - success, 0-failed.
     */
    public static int  addContactAndGetId(Context context, JSONObject contactInfoJsonObject) {
        // Writes one contact exactly as addOneContact does, then reads back the aggregate contact
        // id of the raw contact it inserted.
        Objects.toString(contactInfoJsonObject);
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).withYieldAllowed(true).build());
            if (contactInfoJsonObject.has("displayName")) {
                String contactDisplayName = contactInfoJsonObject.getString("displayName");
                // Add contact display name.
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contactDisplayName)
                        .build());
            }
            if (contactInfoJsonObject.has("phone")) {
                JSONArray phoneJsonArray = contactInfoJsonObject.getJSONArray("phone");
                for (int j = 0; j < phoneJsonArray.length(); j++) {
                    JSONObject phoneJsonObject = phoneJsonArray.getJSONObject(j);
                    String phoneNumber = phoneJsonObject.getString("phoneNumber");
                    String phoneType = phoneJsonObject.getString("phoneType");
                    if ("".equals(phoneNumber)) {
                        continue;
                    }
                    // Add phone number.
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, !"".equals(phoneType) ? Integer.parseInt(phoneType) : ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                            .build());
                }
            }
            if (contactInfoJsonObject.has("email")) {
                JSONArray emailJsonArray = contactInfoJsonObject.getJSONArray("email");
                for (int j = 0; j < emailJsonArray.length(); j++) {
                    JSONObject emailJsonObject = emailJsonArray.getJSONObject(j);
                    String emailAddressValue = emailJsonObject.getString("emailValue");
                    String emailAddressType = emailJsonObject.getString("emailType");
                    if ("".equals(emailAddressValue)) {
                        continue;
                    }
                    // Add email address.
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, emailAddressValue)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE,!"".equals(emailAddressType) ? Integer.parseInt(emailAddressType) : ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                            .build());
                }
            }

            if (contactInfoJsonObject.has("organization")) {
                JSONArray oraArray = contactInfoJsonObject.getJSONArray("organization");
                for (int j = 0; j < oraArray.length(); j++) {
                    JSONObject orgJsonObject = oraArray.getJSONObject(j);

                    String insert_company = orgJsonObject.getString("company");
                    String insert_title = orgJsonObject.getString("title");

                    operations.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, insert_company)
                            .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, insert_title)
                            .build());
                }
            }
            if (contactInfoJsonObject.has("iconBytes")) {
                String iconBytesStr = contactInfoJsonObject.getString("iconBytes");
                byte[] iconBytes;
                if(iconBytesStr == "" || "".equals(iconBytesStr)){

                }else {
                    iconBytes = Base64.decode(iconBytesStr, Base64.DEFAULT);
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE) //添加头像的内容
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, iconBytes)
                            .build());
                }
            }
            ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            // As in addOneContact, an empty or null result array means the batch was not applied,
            // so 0 is returned.
            if (results == null || results.length == 0){
                Log.e("BackupAndRestorePhoneInfoUtil", "addBatchContact has no permission...");
                return 0;
            }

            Cursor cursor = null;
            // contactIdStr starts at "-1", so if the query or its read throws before a value is
            // assigned, the method returns -1 rather than 0.
            String contactIdStr = "-1";
            try {
                // results[0] belongs to the RawContacts insert, so its uri names the new raw
                // contact, and querying it yields that row with the CONTACT_ID the provider
                // assigned.
                cursor = context.getContentResolver().query(results[0].uri, null, null,null,null);

                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);

                    // The do-while keeps the value of the last row read.
                    do {
                        contactIdStr = cursor.getString(columnIndex);

                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.e("BackupAndRestorePhoneInfoUtil", "get All contactIdStr error: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // A null CONTACT_ID makes parseInt throw, and the outer catch then returns 0. Example:
            // a CONTACT_ID of "57" returns 57.
            int contactId = Integer.parseInt(contactIdStr);
            for (ContentProviderResult result : results) {
                result.uri.getEncodedPath();
            }
            return contactId;
        } catch (Exception e) {
            e.getMessage();
        }
        return 0;
    }

    /**
     * Returns the _ID strings of all contacts whose DISPLAY_NAME equals contactName exactly; an
     * empty list means no match. The name is bound through ?, so quotes in names need no escaping.
     * The elements are Strings, which is why the delete callers cast them.
     */
    public static ArrayList queryContactIdsByName(Context context, String contactName) {
        ArrayList contactIds = new ArrayList();

        Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI, null,
                Contacts.DISPLAY_NAME + "=?", new String[] { contactName }, Contacts.DISPLAY_NAME +" COLLATE LOCALIZED ASC");
        if(cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(Contacts._ID);
            int nameIndex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
            do {
                String contactId = cursor.getString(idIndex);
                String contactDisplayName = cursor.getString(nameIndex);
                contactIds.add(contactId);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return contactIds;
    }

    /**
     * Queues two deletes per id, first the RawContacts rows and then the Data rows of that
     * contact, and applies them all in one batch. Each id is cast to String and spliced into the
     * selection, so the list must hold numeric id strings such as queryContactIdsByName returns.
     */
    public static void deleteContactsByIds(Context context, ArrayList contactIds) {
        ArrayList<ContentProviderOperation> operationArray = new ArrayList<>();

        // The loop sits outside the try, so a non-String element throws ClassCastException to the
        // caller before any delete runs.
        for (int i = 0; i < contactIds.size(); i++) {
            operationArray
                    .add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
                            .withSelection(RawContacts.CONTACT_ID + "=" + ((String) contactIds.get(i)), null)
                            .build());

            operationArray
                    .add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                            .withSelection(Data.CONTACT_ID + "=" + ((String) contactIds.get(i)), null)
                            .build());
        }

        try {
            ContentResolver contentResolver = context.getContentResolver();
            // Failures from the batch are printed and swallowed, and the caller gets no result.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, operationArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the aggregate contact row and then the raw contacts linked to it. The boolean
     * reflects only the raw-contact delete, so it is true when at least one raw contact matched.
     */
    public static boolean deleteContactById(Context context, long contactId) {
        ContentResolver contentResolver = context.getContentResolver();
        // The count from this first delete is discarded.
        contentResolver.delete(Contacts.CONTENT_URI, Contacts._ID + " =?", new String[] { "" + contactId });
        int contactsCount = contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + " =?", new String[] { "" + contactId });

        if (contactsCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * Removes every Contacts row without a selection, then the raw contacts whose CONTACT_ID
     * differs from -1.
     */
    public static boolean deleteAllContacts(MaApplication application) {
        ContentResolver contentResolver = application.getContentResolver();
        contentResolver.delete(Contacts.CONTENT_URI, null, null);
        int contactsCount = contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + " !=?", new String[] { "-1" });

        // The result follows only the raw-contact delete count, so an already empty store gives
        // false.
        if (contactsCount > 0) {
            return true;
        }
        return false;
    }

    /*****************************CallLog******************************/
    /**
     * @return all call records id encoded jsonarray string.
     */
    public static String getCallLogIds(MaApplication application) {
        // Lists call log _IDs newest first, each as a string under callId. Permission handling and
        // the one-element marker array follow getContactIds, here checking READ_CALL_LOG.
        JSONArray callIdsArray = new JSONArray();
        Cursor cursor = null;
        // Check read call log permission.
        int permissionCheck = application.checkSelfPermission(Manifest.permission.READ_CALL_LOG);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            PermissionEmptyActivity.requestBackupPermission(application);
        }
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            JSONObject permissionObject = new JSONObject();
            try {
                permissionObject.put("permission", "no permission!");
                callIdsArray.put(permissionObject);
                callIdsArray.toString();
                return callIdsArray.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            cursor = application.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls._ID },
                    null, null, "date DESC");
            // getCount guards the walk: a null or empty cursor leaves the array empty, so "[]" is
            // returned.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    JSONObject callJSonObject = new JSONObject();
                    int idindex = cursor.getColumnIndex(CallLog.Calls._ID);

                    callJSonObject.put("callId", cursor.getString(idindex));
                    callIdsArray.put(callJSonObject);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e("BackupAndRestorePhoneInfoUtil", "get All call records with Id error:" +e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        callIdsArray.toString();
        return callIdsArray.toString();
    }

    /**
     * Add call logs in batch.
     */
    public static boolean addCallLogs(MaApplication application, ArrayList callLogArray) {
        // Inserts every call in one batch under the CallLog authority, copying number, type, date
        // and duration as the strings getCallLogList exports, and marking each entry NEW = 0. No
        // duplicate check is made, so restoring the same list twice inserts each call twice. A
        // missing key throws JSONException before applyBatch, so nothing is written.
        int i = callLogArray.size();
        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (int k = 0; k < callLogArray.size(); k++) {
                JSONObject callInfoJsonObject = (JSONObject) callLogArray.get(k);
                ops.add(ContentProviderOperation.newInsert(CallLog.Calls.CONTENT_URI)
                        .withValue(CallLog.Calls.NUMBER, callInfoJsonObject.getString("number"))
                        .withValue(CallLog.Calls.TYPE, callInfoJsonObject.getString("type"))
                        .withValue(CallLog.Calls.DATE, callInfoJsonObject.getString("date"))
                        .withValue(CallLog.Calls.DURATION, callInfoJsonObject.getString("duration"))
                        .withValue(CallLog.Calls.NEW, "0").build());
            }
            application.getContentResolver().applyBatch(CallLog.AUTHORITY, ops);
            return true;
        } catch (Exception e) {
            e.getMessage();
        }
        return false;
    }

    /**
     * Add single call log to phone.
     */
    public static boolean addSingleCallLog(MaApplication application, JSONObject callInfoJsonObject) {
        // Inserts one call with the same columns as addCallLogs through a single insert. Success
        // means a non-null uri whose parsed id is not 0. Only JSONException is caught, so provider
        // errors reach the caller.
        ContentValues values = new ContentValues();;
        values.clear();
        try {
            values.put(CallLog.Calls.NUMBER,callInfoJsonObject.getString("number"));
            values.put(CallLog.Calls.TYPE,callInfoJsonObject.getString("type"));
            values.put(CallLog.Calls.DATE, callInfoJsonObject.getString("date"));
            values.put(CallLog.Calls.DURATION, callInfoJsonObject.getString("duration"));
            values.put(CallLog.Calls.NEW, "0");

            Uri uri = application.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
            if(uri != null) { // Insert to db.
                long id = ContentUris.parseId(uri);
                if(id != 0) { // successful
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            Log.e("BackupAndRestorePhoneInfoUtil", "add single call log error... " + e.getMessage());
        }
        return false;
    }

    /*********************************SMS******************/
    /**
     * @return all sms id json string.
     */
    public static String getSmsIds(MaApplication application) {

        JSONArray smsIdsJSONArray = new JSONArray();
        // Check read sms permission.
        int permissionCheck = application.checkSelfPermission(Manifest.permission.READ_SMS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            PermissionEmptyActivity.requestBackupPermission(application);
        }
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            JSONObject permissionObject = new JSONObject();
            try {
                permissionObject.put("permission", "no permission!");
                smsIdsJSONArray.put(permissionObject);
                smsIdsJSONArray.toString();
                return smsIdsJSONArray.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String SMS_URI_ALL = "content://sms/";
        Uri uri = Uri.parse(SMS_URI_ALL);
        String[] projection = new String[] { "_id", "address", "person", "body", "date", "type", };
        Cursor cr = null;
        try {
            cr = application.getContentResolver().query(uri, projection, null, null, "date desc");
            // A null or empty cursor returns "[]" here, and finally still closes a non-null cursor
            // on this early return.
            if (null == cr || !cr.moveToFirst()) {
                return smsIdsJSONArray.toString();
            }
            do {
                JSONObject smsJSONObject = new JSONObject();
                int thread_idindex = cr.getColumnIndex("_id");

                smsJSONObject.put("smsId", cr.getString(thread_idindex));
                smsIdsJSONArray.put(smsJSONObject);
            } while (cr.moveToNext());

        } catch (Exception e) {
            Log.e("BackupAndRestorePhoneInfoUtil", "get sms data error: " + e.getMessage());
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        smsIdsJSONArray.toString();
        return smsIdsJSONArray.toString();
    }

    /**
     * Add batch sms to phone.
     */
    public static boolean addBatchSms(MaApplication application, ArrayList smsArray) {

        smsArray.size();
        try {
            Uri inserturi = Uri.parse("content://sms/");
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for(int i = 0; i < smsArray.size(); i++){
                JSONObject smsInfoJsonObject = (JSONObject) smsArray.get(i);
                // read defaults to "1" when the object has no read key. getSmsList exports no read
                // key, so messages it exported restore as read.
                String read = "1";
                if(smsInfoJsonObject.has("read")){
                    read = smsInfoJsonObject.getString("read");
                }
                ContentResolver cv = application.getContentResolver();

                // address, body and date are bound as ? arguments. A key missing from the object
                // throws JSONException, which aborts the whole batch before applyBatch runs.
                Cursor cursor = cv.query(inserturi, null, "address = ? and body= ? and date= ?",
                        new String[] { smsInfoJsonObject.getString("address"), smsInfoJsonObject.getString("body"), smsInfoJsonObject.getString("date") }, null);

                // The empty branch is the skip: a matching row means the message is already
                // stored, so no insert is queued.
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {

                } else {
                    operations.add(ContentProviderOperation.newInsert(inserturi)
                            .withValue("address", smsInfoJsonObject.getString("address"))
                            .withValue("body", smsInfoJsonObject.getString("body"))
                            .withValue("date", smsInfoJsonObject.getString("date"))
                            .withValue("type", smsInfoJsonObject.getString("type"))
                            .withValue("read", read)
                            .build());
                }
                // Each lookup cursor is closed inside the loop, so one query is open at a time.
                if (cursor != null) {
                    cursor.close();
                }
            }
            // inserturi.getAuthority() yields sms, the authority the batch is applied to.
            application.getContentResolver().applyBatch(inserturi.getAuthority(), operations);
        } catch (Exception e) {
            Log.e("BackupAndRestorePhoneInfoUtil", "addBatchSms error is: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Add an sms.
     */
    public static boolean addSingleSms(MaApplication application, JSONObject smsArray) {
        // Single-message form of addBatchSms with the same duplicate lookup, where an existing
        // match returns true without inserting. An insert that returns null or an id of 0 gives
        // false.
        Uri inserturi = Uri.parse("content://sms/");
        Cursor cursor = null;

        try {
            ContentResolver cv = application.getContentResolver();

            cursor = cv.query(inserturi, null, "address = ? and body= ? and date= ?",
                    new String[] { smsArray.getString("address"), smsArray.getString("body"), smsArray.getString("date") }, null);

            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {

            } else {
                ContentValues values = new ContentValues();;
                values.clear();

                values.put("address", smsArray.getString("address"));
                values.put("body", smsArray.getString("body"));
                values.put("date", smsArray.getString("date"));
                values.put("type", smsArray.getString("type"));

                if (smsArray.has("read")) {
                    String read = smsArray.getString("read");
                    values.put("read", smsArray.getString("read"));
                } else {
                    // With no read key, the Integer 1 is stored, matching the batch default of
                    // "1".
                    values.put("read", Integer.valueOf(1));
                }
                Uri uri = application.getContentResolver().insert(inserturi, values);
                if (uri != null) { // Insert to db.
                    long id = ContentUris.parseId(uri);
                    if (id == 0) { // failed
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("BackupAndRestorePhoneInfoUtil", "add single sms log error... " + e.getMessage());
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * get sms data start from {start} to {end}.
     * @param start
     * @param end
     * @return jsonarray string of sms data.
     */
    public static String getSmsList(MaApplication application, int start, int end) {
        // Exports a page of messages oldest first as objects with address, body, date and type,
        // the keys addBatchSms and addSingleSms read. Example: start 20 and end 50 give "date asc
        // limit 20,30", which is messages 20 to 49. Errors are logged, and the rows read so far
        // are returned.
        JSONArray smsDataJsonArray = new JSONArray();
        String SMS_URI_ALL = "content://sms/";
        try {
            Uri uri = Uri.parse(SMS_URI_ALL);
            String[] projection = new String[] { "_id", "address", "person", "body", "date", "type", };
            // start defines the start position of query.
            // The range to query is [start, end).
            Cursor cr = application.getContentResolver().query(uri, projection, null, null,
                    "date asc limit " + start + "," + (end - start));
            if (cr.moveToFirst()) {
                do {
                    JSONObject smsJSONObject = new JSONObject();
                    int addressindex = cr.getColumnIndex("address");
                    int personindex = cr.getColumnIndex("person");
                    int bodyindex = cr.getColumnIndex("body");
                    int dateindex = cr.getColumnIndex("date");
                    int typeindex = cr.getColumnIndex("type");
                    String smsAddress = cr.getString(addressindex);
                    String smsBody = cr.getString(bodyindex);
                    String smsDate = cr.getString(dateindex);
                    // type keeps the provider's message type as text, and the restore writes it
                    // back to the type column unchanged.
                    String type = cr.getString(typeindex);
                    smsJSONObject.put("address", smsAddress);
                    smsJSONObject.put("body", smsBody);
                    // The date stays in epoch milliseconds, as the restore stores it. The person
                    // column is selected but not exported.
                    smsJSONObject.put("date", smsDate);
                    smsJSONObject.put("type", type);
                    smsDataJsonArray.put(smsJSONObject);

                } while (cr.moveToNext());
                if (!cr.isClosed()) {
                    cr.close();
                }
            }
        } catch (Exception e) {
            Log.e("BackupAndRestorePhoneInfoUtil", "get sms data error: " + e.getMessage());
        }
        smsDataJsonArray.toString();
        return smsDataJsonArray.toString();
    }

    /**
     * get call log data start from {start} to {end}.
     * @param start
     * @param end
     * @return jsonarray string of call log data, with the fields addCallLogs restores.
     */
    public static String getCallLogList(MaApplication application, int start, int end) {
        // Exports a page of calls oldest first with number, type, date and duration. Example:
        // start 100 and end 150 request offset 100 and limit 50, so calls 100 to 149 in date
        // order.
        JSONArray callDataJsonArray = new JSONArray();
        try {
            // The range [start, end) goes to the call log provider as its offset and limit.
            Uri uri = CallLog.Calls.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CallLog.Calls.OFFSET_PARAM_KEY, String.valueOf(start))
                    .appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, String.valueOf(end - start)).build();
            String[] projection = new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION };
            Cursor cr = application.getContentResolver().query(uri, projection, null, null, "date asc");
            if (cr.moveToFirst()) {
                do {
                    JSONObject callJSONObject = new JSONObject();
                    // The date stays in epoch milliseconds, as the restore stores it.
                    callJSONObject.put("number", cr.getString(cr.getColumnIndex(CallLog.Calls.NUMBER)));
                    callJSONObject.put("type", cr.getString(cr.getColumnIndex(CallLog.Calls.TYPE)));
                    callJSONObject.put("date", cr.getString(cr.getColumnIndex(CallLog.Calls.DATE)));
                    callJSONObject.put("duration", cr.getString(cr.getColumnIndex(CallLog.Calls.DURATION)));
                    callDataJsonArray.put(callJSONObject);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (Exception e) {
            Log.e("BackupAndRestorePhoneInfoUtil", "get call log data error: " + e.getMessage());
        }
        return callDataJsonArray.toString();
    }

    /**
     * Set this app as default sms app.
     */
    public static boolean setDefaultSmsApp(MaApplication application){

        // Returns true only when this app already holds the default SMS role. Otherwise it starts
        // the role change and returns false, so callers must ask again later. Example: on Q or
        // later, with another package as default and ContainerActivityGroup not resumed, that
        // package is saved, the am start command is posted, a ShellCommandTask runs on the main
        // looper 300 ms later, and false is returned.
        int systemVersion = Build.VERSION.SDK_INT;
        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(application);

        // Only on Q and later does a null default become this app's own package; the checks below
        // then skip the save and return true without any prompt.
        if(defaultSmsPackage == null && systemVersion >= Build.VERSION_CODES.Q) {
            // If get null result, set default value to backup applicationpackage name.
            defaultSmsPackage = application.getPackageName();
            Log.e("BackupAndRestorePhoneInfoUtil", "get default sms App is null by API, so set default value " + defaultSmsPackage + ".");
        }

        // Store default sms app; once this app holds the role (a restore sent again after the
        // switch) the app stored before is kept, to be given the role back.
        if (!application.getPackageName().equals(defaultSmsPackage)) {
            // Below Q, a null default reaches putString, which removes the key, so
            // restoreDefaultSmsApp later finds nothing to hand back. commit writes synchronously
            // before the role change starts.
            application.getSharedPreferences("sigmaBackup", Context.MODE_PRIVATE).edit()
                    .putString("defaultSmsApp", defaultSmsPackage).commit();
        }

        if (defaultSmsPackage != null && defaultSmsPackage.equals(application.getPackageName())) {return true;}

        if (!ContainerActivityGroup.isActivityResumed && systemVersion >= Build.VERSION_CODES.Q) {
            // The command string runs am start for ContainerActivityGroup in this package; the
            // other arguments are passed as they stand.
            MaApplication.postCommand(28, 3000L,"am start -n " + application.getPackageName() + "/" + application.getPackageName() + ".ap.activity.ContainerActivityGroup", false);
            // Wait for ContainerActivityGroup to start.
            new Handler(Looper.getMainLooper()).postDelayed(new ShellCommandTask(application, 3), 300);
        } else {
            // ACTION_CHANGE_DEFAULT asks the user to make the named package the default.
            // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on the application
            // context, not an activity.
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, application.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        }
        return false;
    }

    /**
     * Restore default sms app.
     */
    public static void restoreDefaultSmsApp(MaApplication application){
        // Hands the role back to the package saved by setDefaultSmsApp, using the same two routes:
        // the shell start plus a ShellCommandTask posted 500 ms later, or an ACTION_CHANGE_DEFAULT
        // intent naming the saved package. The saved value is left in place, so a second call
        // requests the same package again.
        int systemVersion = Build.VERSION.SDK_INT;
        String defaultSmsApp = application.getSharedPreferences("sigmaBackup", Context.MODE_PRIVATE).getString("defaultSmsApp", "");
        // An empty value means nothing was saved or the key was removed, and then no change is
        // requested.
        if ("".equals(defaultSmsApp)) {return;}
        // Start an activity for user to restore default sms app.
        Log.i("BackupAndRestorePhoneInfoUtil", "restore default sms App.");

        if (!ContainerActivityGroup.isActivityResumed && systemVersion >= Build.VERSION_CODES.Q) {
            MaApplication.postCommand(28, 3000L,"am start -n " + application.getPackageName() + "/" + application.getPackageName() + ".ap.activity.ContainerActivityGroup", false);
            // Wait for ContainerActivityGroup to start.
            new Handler(Looper.getMainLooper()).postDelayed(new ShellCommandTask(application,4),500);
        } else {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsApp);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        }
    }


    /**
     * Update the data of one contact by contact id.
     */
    public static boolean updateOneContact(int contactId, MaApplication application, JSONObject contactInfoJsonObject) {
        // Rewrites fields of an existing contact with update operations only. Nothing is inserted,
        // so a field with no matching row stays absent. Each operation selects Data rows by
        // CONTACT_ID and MIMETYPE, and phones and emails also by TYPE.
        Objects.toString(contactInfoJsonObject);
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            if (contactInfoJsonObject.has("displayName")) {
                String contactDisplayName = contactInfoJsonObject.getString("displayName");
                // Update contact display name.
                operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(ContactsContract.Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "=?",
                                new String[] { String.valueOf(contactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE })
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contactDisplayName).build());
            }
            if (contactInfoJsonObject.has("phone")) {
                JSONArray phoneJsonArray = contactInfoJsonObject.getJSONArray("phone");
                for (int j = 0; j < phoneJsonArray.length(); j++) {
                    JSONObject phoneJsonObject = phoneJsonArray.getJSONObject(j);
                    String phoneNumber = phoneJsonObject.getString("phoneNumber");
                    String phoneType = phoneJsonObject.getString("phoneType");
                    if ("".equals(phoneNumber)) {
                        continue;
                    }
                    // Update phone number.
                    operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "=?"+ " AND " + ContactsContract.CommonDataKinds.Phone.TYPE + "=?",
                                    new String[] { String.valueOf(contactId), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phoneType })
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                            .build());
                }
            }
            if (contactInfoJsonObject.has("email")) {
                JSONArray emailJsonArray = contactInfoJsonObject.getJSONArray("email");
                for (int j = 0; j < emailJsonArray.length(); j++) {
                    JSONObject emailJsonObject = emailJsonArray.getJSONObject(j);
                    String emailAddressValue = emailJsonObject.getString("emailValue");
                    String emailAddressType = emailJsonObject.getString("emailType");
                    if ("".equals(emailAddressValue)) {
                        continue;
                    }
                    // Update email address.
                    operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "=?"+ " AND " + ContactsContract.CommonDataKinds.Email.TYPE + "=?",
                                    new String[] { String.valueOf(contactId), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, emailAddressType })
                            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, emailAddressValue)
                            .build());
                }
            }

            if (contactInfoJsonObject.has("organization")) {
                JSONArray oraArray = contactInfoJsonObject.getJSONArray("organization");
                for (int j = 0; j < oraArray.length(); j++) {
                    JSONObject orgJsonObject = oraArray.getJSONObject(j);

                    String insert_company = orgJsonObject.getString("company");
                    String insert_title = orgJsonObject.getString("title");

                    // Each organization entry updates every organization row of the contact, so
                    // with several entries the last one's company and title end up on all of them.
                    operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "=?",
                                    new String[] { String.valueOf(contactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE })
                            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, insert_company)
                            .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, insert_title)
                            .build());
                }
            }
            if (contactInfoJsonObject.has("iconBytes")) {
                String iconBytesStr = contactInfoJsonObject.getString("iconBytes");
                byte[] iconBytes;
                // An empty iconBytes string leaves the photo unchanged; otherwise the decoded
                // bytes replace the PHOTO blob of the contact's existing photo rows.
                if(iconBytesStr == "" || "".equals(iconBytesStr)){

                }else {
                    iconBytes = Base64.decode(iconBytesStr, Base64.DEFAULT);
                    operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "=?",
                                    new String[] { String.valueOf(contactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE })
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, iconBytes)
                            .build());
                }
            }
            ContentProviderResult[] results = application.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            // applyBatch returns one result per operation, so an object without any of the handled
            // keys builds no operation, gets an empty array, and returns false.
            if (results == null || results.length == 0){
                Log.e("BackupAndRestorePhoneInfoUtil", "updateOneContact has no permission...");
                return false;
            }

            return true;
        } catch (Exception e) {
            e.getMessage();
        }
        return false;
    }

    /**
     * The only instance method; it clears active and touches no provider.
     */
    public void deactivate() {
        active = false;
    }
}
