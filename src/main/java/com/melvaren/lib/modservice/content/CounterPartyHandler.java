/*
 * Answers receivable and payable queries for counterparties through the ManifestService. Each
 * route lets the service fill a report object and two lists. All three are then serialized into
 * one row of JSON strings under the columns arapReport, arList and apList.
 */
package com.melvaren.lib.modservice.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.CounterPartyARAP;
import com.melvaren.lib.modcore.model.CounterPartyARAPReport;

import java.util.ArrayList;

public class CounterPartyHandler extends BaseServiceProvider {

    /**
     * Code 0 is a valid route here because it differs from UriMatcher.NO_MATCH, so HandlerRegistry
     * still treats counterParties as matched.
     */
    private UriMatcher uriMatcher;

    public CounterPartyHandler(Context context, String type) {
        super(context);
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(type, "counterParties", 0);
        uriMatcher.addURI(type, "counterPartyAR", 1);
        uriMatcher.addURI(type, "counterPartyAP", 2);
    }

    @Override
    public int match(Uri uri) {
        return uriMatcher.match(uri);
    }

    @Override
    protected Cursor queryInternal(ServiceManager m, Uri uri, String[] proj, String where, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{});
        if (m != null) {
            ManifestService service = m.getManifestService();
            // Passes the report and lists in empty for the service to fill. A non-zero service
            // code returns the zero-column cursor without a notification URI.
            CounterPartyARAPReport report = new CounterPartyARAPReport();
            ArrayList<CounterPartyARAP> arList = new ArrayList<>();//存储应收单位
            ArrayList<CounterPartyARAP> apList = new ArrayList<>();//存储应付单位
            switch (uriMatcher.match(uri)) {
                case 0:
                    if (service.getCounterPartyARAP(report, arList, apList) != 0) {
                        return cursor;
                    }
                    break;
                // The AR and AP routes fill only their own list, so the other column carries an
                // empty JSON array.
                case 1:
                    if (service.getCounterPartyAR(report, arList) != 0) {
                        return cursor;
                    }
                    break;
                case 2:
                    if (service.getCounterPartyAP(report, apList) != 0) {
                        return cursor;
                    }
                    break;
            }
            String[] columns = new String[]{"arapReport", "arList", "apList"};
            if (report != null) {
                MatrixCursor subCursor = new MatrixCursor(columns);
                MatrixCursor.RowBuilder builder;
                String reportJSON = JSONObject.toJSONString(report);
                String arJSON = JSONArray.toJSONString(arList);
                String apJSON = JSONArray.toJSONString(apList);

                builder = subCursor.newRow();
                builder.add(reportJSON);
                builder.add(arJSON);
                builder.add(apJSON);
                cursor = subCursor;
                cursor.setNotificationUri(context.getContentResolver(), uri);
            }
        }
        return cursor;
    }
}
