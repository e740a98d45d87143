/*
 * Exposes unit records from the UnitService of a ServiceManager through content URIs: the base
 * class passes in the ServiceManager, and each operation picks its branch by the UriMatcher code
 * of the URI. Insert and update copy ContentValues keys onto Unit objects, query turns the unit
 * array into a MatrixCursor, and delete removes by the UUID path segment. A service result of 0 is
 * treated as success, and a successful insert or update adds one to ChangeCounter's settings
 * change count.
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

import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.UnitService;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modservice.cursor.ChangeCounter;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;

/**
 * 单位
 */

public class UnitProvider extends BaseServiceProvider {

    /**
     * Maps URI paths under the authority to integer codes; anything not registered gives NO_MATCH
     * (-1) and falls to the default branches below.
     */
    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Registers the codes the switch statements use: 1 for the unit list, 4 for units/item/, 2 for
     * a numeric id and 3 for a UUID segment; callers must use the same authority or no path
     * matches.
     */
    public UnitProvider(Context context, String authority) {
        super(context);
        uriMatcher.addURI(authority, "units", 1);
        uriMatcher.addURI(authority, "units/item/", 4);
        uriMatcher.addURI(authority, "units/#", 2);
        uriMatcher.addURI(authority, "units/uuid/*", 3);
    }

    @Override
    public int match(Uri uri) {
        return uriMatcher.match(uri);
    }

    /**
     * Updates any number of units in one call from numbered key groups and returns how many
     * updates the service reported as 0; a null ServiceManager or any URI other than the list code
     * returns 0 without touching the counter.
     */
    @Override
    public int updateInternal(ServiceManager serviceManager, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        if (serviceManager == null) {
            return 0;
        }
        UnitService unitService = serviceManager.getUnitService();
        switch (uriMatcher.match(uri)) {
            case 1:
                // Units are passed as numbered key groups: "uuid", "uuid1", "uuid2", ...
                for (int i = 0; ; i++) {
                    // The first group uses bare keys, so i=0 gives suffix "" and later groups "1",
                    // "2"; e.g. keys uuid, name, uuid1, sortIndex1 yield two units, the second
                    // with only a sort index set.
                    String key = i == 0 ? "" : String.valueOf(i);

                    Unit unit = new Unit();
                    // A missing uuid key ends the loop, so groups must be contiguous: with uuid
                    // and uuid2 but no uuid1, only the first group is updated.
                    if (!values.containsKey("uuid" + key)) {
                        break;
                    }
                    unit.setUuid(values.getAsString("uuid" + key));

                    // Only keys present in the group are copied; absent fields keep whatever a new
                    // Unit holds.
                    if (values.containsKey("decimalDigits" + key)) {
                        unit.setDecimalDigits(values.getAsInteger("decimalDigits" + key));
                    }
                    if (values.containsKey("name" + key)) {
                        unit.setName(values.getAsString("name" + key));
                    }
                    if (values.containsKey("memo" + key)) {
                        unit.setMemo(values.getAsString("memo" + key));
                    }
                    if (values.containsKey("property" + key)) {
                        unit.setProperty(values.getAsString("property" + key));
                    }
                    if (values.containsKey("sortIndex" + key)) {
                        unit.setSortIndex(values.getAsInteger("sortIndex" + key));
                    }

                    // A unit counts only when the service returns 0; any other result is skipped
                    // without stopping the loop.
                    if (unitService.updateUnitInfo(unit) == 0) {
                        count++;
                    }
                }

                break;

            default:
                break;
        }

        // One change is recorded per call, not per unit, and only if at least one update
        // succeeded.
        if (count > 0) {
            ChangeCounter.addSettingsChange(1);
        }
        return count;
    }

    @Override
    public int deleteInternal(ServiceManager serviceManager, Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        if (serviceManager == null) {
            return 0;
        }
        UnitService unitService = serviceManager.getUnitService();
        switch (uriMatcher.match(uri)) {
            case 3:
                String unitUUID = uri.getLastPathSegment();
                count = unitService.removeUnit(unitUUID);
                break;
            default:
                break;
        }

        if (count == 0) {
            ChangeCounter.addSettingsChange(1);
        }

        return count;
    }

    /**
     * Returns one row per unit for the list URI; every other case gives an empty cursor with no
     * columns.
     */
    @Override
    public Cursor queryInternal(ServiceManager serviceManager, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = new MatrixCursor(new String[0]);
        // Even without a service, the empty cursor is registered for change notifications on the
        // requested URI.
        if (serviceManager == null) {
            cursor.setNotificationUri(context.getContentResolver(), uri);
            return cursor;
        }

        UnitService unitService = serviceManager.getUnitService();

        switch (uriMatcher.match(uri)) {
            case 1:
                Unit[] units = unitService.getUnits();
                // A null unit array returns the empty cursor before any notification URI is set.
                if (units == null) {
                    return cursor;
                }
                // Column order must match the order of the rowBuilder.add calls below, because
                // RowBuilder fills columns by position.
                String[] columns = new String[]{"_id", "decimalDigits", "name", "memo", "property", "uuid", "sortIndex"};
                MatrixCursor matrixCursor = new MatrixCursor(columns);
                for (Unit unit : units) {
                    MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                    rowBuilder.add(unit.getId());
                    rowBuilder.add(unit.getDecimalDigits());
                    rowBuilder.add(unit.getName());
                    rowBuilder.add(unit.getMemo());
                    rowBuilder.add(unit.getProperty());
                    rowBuilder.add(unit.getUuid());
                    rowBuilder.add(unit.getSortIndex());
                }
                cursor = matrixCursor;
                break;
            default:
                break;
        }

        // Registers the cursor so that a notifyChange on this URI tells its observers to requery.
        cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
    }

    /**
     * Creates one unit and returns its URI, built from the id read after insertUnit returns 0, or
     * null on failure, a null ServiceManager or an unmatched URI.
     */
    @Override
    public Uri insertInternal(ServiceManager serviceManager, Uri uri, ContentValues values) {
        Uri resultUri = null;
        if (serviceManager == null) {
            return resultUri;
        }

        UnitService unitService = serviceManager.getUnitService();
        switch (uriMatcher.match(uri)) {
            case 1:

                // The list URI copies only these four keys; uuid and sortIndex are not read here.
                Unit unit = new Unit();
                if (values.containsKey("decimalDigits")) {
                    unit.setDecimalDigits(values.getAsInteger("decimalDigits"));
                }
                if (values.containsKey("name")) {
                    unit.setName(values.getAsString("name"));
                }
                if (values.containsKey("memo")) {
                    unit.setMemo(values.getAsString("memo"));
                }
                if (values.containsKey("property")) {
                    unit.setProperty(values.getAsString("property"));
                }

                if (unitService.insertUnit(unit) == 0) {
                    ChangeCounter.addSettingsChange(1);
                    int unitId = unit.getId();
                    resultUri = ContentUris.withAppendedId(ProviderContracts.Units.getUnitsDirUri(packageName), unitId);
                }
                break;
            case 4:
                // The units/item/ URI hands key parsing to ModelValues and, unlike the list
                // branch, also notifies observers of the units URI.
                unit = ModelValues.parseUnit(values);
                if (unitService.insertUnit(unit) == 0) {
                    ChangeCounter.addSettingsChange(1);
                    int unitId = unit.getId();

                    ContentResolver resolver = context.getContentResolver();
                    resolver.notifyChange(ProviderContracts.Units.getUnitsUri(context.getPackageName()), null);

                    resultUri = ContentUris.withAppendedId(ProviderContracts.Units.getUnitsDirUri(packageName), unitId);
                }
                break;
            default:
                break;
        }

        return resultUri;
    }

}
