/*
 * Serves contacts for a content provider by passing requests to the ContactsService of the
 * ServiceManager. Queries pack their results into a single row whose one column holds a JSON array
 * string. Updates and inserts turn ContentValues into a Contacts model through ModelValues, and
 * deletes take the uuid from the last path segment. Each successful change is announced with
 * ContentNotifier.notifyObjectChanged, and the phone-based save also notifies the contacts URI.
 */
package com.melvaren.lib.modservice.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.melvaren.lib.modcore.ContactsService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modservice.event.ContentNotifier;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.cursor.SqlArgs;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Description: 联系人相关
 */
public class ContactsHandler extends BaseServiceProvider {

    /**
     * Holds codes 1 to 4 for the contacts paths under the constructor's authority. queryInternal
     * and insertInternal switch on these codes through match.
     */
    private UriMatcher uriMatcher;

    public ContactsHandler(Context context, String type) {
        super(context);
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(type, "contactsAddOrUpdateByPhone", 4); //新增或更新
        uriMatcher.addURI(type, "contacts", 1);
        uriMatcher.addURI(type, "contacts/relationship", 3);
        uriMatcher.addURI(type, "contacts/uuid/*", 2);// by uuid
    }

    @Override
    public int match(Uri uri) {
        return uriMatcher.match(uri);
    }

    @Override
    protected int updateInternal(ServiceManager m, Uri uri, ContentValues values, String where, String[] args) {
        // Ignores the URI and the selection, so any URI routed here modifies the contact described
        // by values.
        int result = 0;
        if (m != null) {
            ContactsService service = m.getContactsService();
            Contacts contacts = ModelValues.parseContacts(values);

            result = service.modifyContacts(contacts);
            // Turns the success code 0 into a count of 1. Any other service code is returned
            // unchanged as the result.
            if (result == 0) {
                result = 1;
                ContentNotifier.notifyObjectChanged(context, contacts);
            }
        }
        return result;
    }

    @Override
    protected int deleteInternal(ServiceManager m, Uri uri, String where, String[] args) {
        int result = 0;
        if (m != null) {
            ContactsService service = m.getContactsService();

            // Uses the last segment as the uuid whatever route matched. For a plain 'contacts' URI
            // that segment is 'contacts'.
            String uuid = uri.getLastPathSegment();

            // Result codes: -1002 when the URI has no uuid, -1003 when the service reports the
            // contact as not deletable, and 0 when removal fails.
            if (!TextUtils.isEmpty(uuid)) {
                if (service.isContactsDeletable(uuid)) {
                    if (service.removeContacts(uuid) == 0) {
                        result = 1;

                        // The notifier receives a new Contacts that holds only the uuid of the
                        // removed record.
                        Contacts contacts = new Contacts();
                        contacts.uuid = uuid;
                        ContentNotifier.notifyObjectChanged(context, contacts);
                    }
                } else {
                    result = -1003;
                }
            } else {
                result = -1002;
            }
        }
        return result;
    }

    @Override
    protected Cursor queryInternal(ServiceManager m, Uri uri, String[] proj, String where, String[] args, String order) {
        Cursor cursor = new MatrixCursor(new String[]{});
        if (m == null) {
            // A null manager yields null here rather than an empty cursor.
            return null;
        }
        ContactsService service = m.getContactsService();
        switch (match(uri)) {
            case 1:
                // SqlArgs turns the selection and its arguments into a JSON object. Paging and
                // filter keys are then read with defaults: 0 for offset and pageSize, and empty
                // strings for absent text keys.
                JSONObject jsonObject = SqlArgs.bindColumnValues(where, args);
                int offset = jsonObject.optInt("offset", 0);
                int size = jsonObject.optInt("pageSize", 0);
                String searchText = jsonObject.optString("searchText");
                String relationship = jsonObject.optString("relationship");

                Contacts[] contactsArray = service.searchContacts(offset, size, searchText, relationship);
                if (contactsArray != null) {
                    String[] columns = new String[]{"contacts"};
                    MatrixCursor subCursor = new MatrixCursor(columns);
                    MatrixCursor.RowBuilder builder = subCursor.newRow();
                    // Puts the whole page as one JSON array string in a single 'contacts' cell,
                    // not one row per contact.
                    String content = JSONArray.toJSONString(contactsArray);
                    builder.add(content);
                    cursor = subCursor;
                } else {
                    return cursor;
                }
                break;
            case 2:
                String uuid = uri.getLastPathSegment();
                if (!TextUtils.isEmpty(uuid)) {
                    Contacts contacts = service.queryContactsByUuid(uuid);
                    // An unknown uuid leaves the zero-column cursor, which still gets the
                    // notification URI.
                    if (contacts != null) {
                        String[] columns = new String[]{"contacts"};
                        // Wraps the single contact in a list so the cell has the same JSON array
                        // shape as the search route.
                        List<Contacts> contactsList = new ArrayList<>();
                        contactsList.add(contacts);
                        MatrixCursor subCursor = new MatrixCursor(columns);
                        MatrixCursor.RowBuilder builder = subCursor.newRow();
                        String content = JSONArray.toJSONString(contactsList);
                        builder.add(content);
                        cursor = subCursor;
                    }
                }
                break;
            case 3:
                // Sends the available relationships the same way, as one JSON array string in the
                // allRelationship column.
                String content = JSONArray.toJSONString(service.getAvailableRelationships());
                String[] columns = new String[]{"allRelationship"};
                MatrixCursor subCursor = new MatrixCursor(columns);
                subCursor.newRow().add(content);

                cursor = subCursor;
                break;
            default:
                break;
        }
        cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
    }

    @Override
    protected Uri insertInternal(ServiceManager m, Uri uri, ContentValues values) {
        Uri result = null;
        if (m == null) {
            return null;
        }
        ContactsService service = m.getContactsService();
        switch (match(uri)) {
            case 1:
                Contacts contacts = ModelValues.parseContacts(values);
                int code = service.insertContacts(contacts);
                if (code == 0) {
                    ContentNotifier.notifyObjectChanged(context, contacts);

                    // The id in the returned URI is the uuid string's hashCode, so it can be
                    // negative and two uuids can share it.
                    int id = contacts.getUuid().hashCode();
                    result = ContentUris.withAppendedId(ProviderContracts.Contacts.getRootUri(packageName), id);
                } else {
                    // Hands a failed insert to the base class's insertInternal and returns that
                    // result.
                    result = super.insertInternal(m, uri, values);
                }
                break;
            case 4:
                contacts = ModelValues.parseContacts(values);
                String uuid = service.saveContactsByPhone(contacts);
                // Only a non-empty uuid from saveContactsByPhone counts as success. Otherwise the
                // result stays null.
                if (!TextUtils.isEmpty(uuid)) {
                    ContentResolver resolver = context.getContentResolver();
                    Uri cUri = ProviderContracts.Contacts.getContactsUri(packageName);
                    resolver.notifyChange(cUri, null);
                    // This route appends the uuid as a path segment after the contacts URI,
                    // instead of a numeric id.
                    result = Uri.withAppendedPath(cUri, uuid);

                    ContentNotifier.notifyObjectChanged(context, contacts);
                }
                break;
            default:
                result = super.insertInternal(m, uri, values);
                break;
        }
        return result;
    }
}
