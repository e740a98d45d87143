/*
 * Lists dining tables, each with its name and a QR code for baseUrl plus its id and encoded name.
 * The adapter keeps its own copy of the tables and a bitmap cache of the same size. A row whose
 * bitmap is cached shows it directly; otherwise a QrCodeTask builds the bitmap off the main
 * thread, stores it in the cache and sets it only if the row's ImageView still carries the same
 * position tag. Later changes to the caller's list do not reach the adapter.
 */
package com.melvaren.app.ui.shop;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.melvaren.app.common.res.AppResources;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.lib.common.io.QrCodeUtils;
import com.melvaren.lib.modcore.model.DiningTable;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 桌台二维码列表适配器。
 */

public class TableQrCodeAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private String baseUrl;
    private List<DiningTable> tables = new ArrayList<>();

    /**
     * One slot per table position, filled by QrCodeTask; its size is fixed at construction to
     * match tables.
     */
    private Bitmap[] qrBitmaps;
    private int qrSize;

    public TableQrCodeAdapter(Context context, String baseUrl, List<DiningTable> tableList) {
        inflater = LayoutInflater.from(context);
        this.baseUrl = baseUrl;
        this.tables.addAll(tableList);
        qrBitmaps = new Bitmap[this.tables.size()];
        // 200dp converted to pixels, used as both width and height of every QR bitmap.
        qrSize = DensityUtils.dpToPx(context, 200.0F);
    }

    public DiningTable getTable(int position) {
        return tables.get(position);
    }

    public String buildQrContent(int position) {
        DiningTable table = getTable(position);

        String tableInfo = table.regionName + table.tableName;
        String tableName = URLEncoder.encode(tableInfo);
        // Example: tableID 3 named B2 gives baseUrl&tid=3&tn=B2, the same format the presenter
        // prints.
        return String.format(Locale.CHINESE, "%s&tid=%d&tn=%s", new Object[]{baseUrl, table.tableID, tableName});
    }

    @Override
    public int getCount() {
        return tables.size();
    }

    @Override
    public Object getItem(int position) {
        return getTable(position);
    }

    @Override
    public long getItemId(int position) {
        // The table id serves as the row id, so row ids are only distinct if table ids are.
        return tables.get(position).tableID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(AppResources.LayoutRes.item_table_qr_code, parent, false);
            holder.nameView = (TextView) convertView.findViewById(AppResources.IdRes2.item_table_name_tv);
            holder.qrView = (ImageView) convertView.findViewById(AppResources.IdRes2.item_table_qr_iv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind, not only on inflate, because a recycled row may come from a position
        // of the other parity.
        if (position % 2 == 0) {
            convertView.setBackgroundResource(AppResources.color.background);
        } else {
            convertView.setBackgroundResource(AppResources.color.white);
        }

        DiningTable table = getTable(position);
        String tableName = table.regionName + table.tableName;
        holder.nameView.setText(tableName);

        Bitmap qrBitmap = qrBitmaps[position];
        // Tagged before any task starts, so a pending task for an earlier position finds a
        // different tag and leaves this view alone.
        holder.qrView.setTag(position);
        if (qrBitmap != null) {
            holder.qrView.setImageBitmap(qrBitmap);
        } else {
            // Cleared first so a recycled row does not show the previous table's code while the
            // new one is built; a row rebound before its task ends starts another task for the
            // same position.
            holder.qrView.setImageBitmap(null);
            String qrContent = buildQrContent(position);
            new QrCodeTask(qrContent, position, holder.qrView).execute(new Void[0]);
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView nameView;
        ImageView qrView;

    }

    /**
     * Builds one bitmap in doInBackground and hands it to showBitmap on the main thread through
     * onPostExecute.
     */
    private class QrCodeTask extends AsyncTask<Void, Void, Bitmap> {

        private String content;
        private int position;
        /**
         * Weak so a pending task does not keep a recycled or destroyed row alive; a recycled view
         * is only updated while its tag still matches this task's position.
         */
        private WeakReference<ImageView> imageViewRef;

        public QrCodeTask(String content, int position, ImageView imageView) {
            this.content = content;
            this.position = position;
            imageViewRef = new WeakReference<>(imageView);

        }

        /**
         * Returns null when encoding throws; the failure is only logged, and the row stays empty
         * until it is bound again.
         */
        protected Bitmap generateQrBitmap(Void... params) {
            Bitmap qrBitmap = null;
            try {
                //二维码生成
                qrBitmap = QrCodeUtils.createQrCode(content, qrSize, qrSize);
            } catch (WriterException e) {
                Log.d("mmr", "二维码生成失败");
            }

            return qrBitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                // Cached even when the row has been recycled, so the next bind of this position
                // uses it without starting a new task.
                qrBitmaps[position] = bitmap;
                ImageView imageView = imageViewRef.get();
                if (imageView != null && Integer.valueOf(position).equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
            super.onPostExecute(bitmap);

        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return generateQrBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }
    }
}
