/*
 * Renders a table of strings as list rows. A static factory on TableData turns one kind of report
 * (profit, purchase/shipment, custom product or category, returns) into cells, headers and
 * per-column alignments. The adapter then draws the header through bindHeader and each row through
 * getView. Alignment does double duty: RIGHT columns become MoneyTextView cells whose text is
 * parsed back into a number, while LEFT columns stay plain text. The mode chosen at construction
 * picks the row layout: 1 and 2 inflate a fixed grid item with five or four slots, and any other
 * value builds a row of weighted cells in code, so the table's column count must fit the mode.
 */
package com.melvaren.app.ui.analysis.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.common.res.AppResources;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.CustomCategoryReport;
import com.melvaren.lib.modcore.model.CustomCategoryReturnReport;
import com.melvaren.lib.modcore.model.CustomProductReport;
import com.melvaren.lib.modcore.model.CustomProductReturnReport;
import com.melvaren.lib.modcore.model.ProfitReport;
import com.melvaren.lib.modcore.model.PurchaseShipmentReport;

import java.util.List;

import static android.view.ViewGroup.LayoutParams.FILL_PARENT;

/**
 * Description: 分析的表格适配器
 */
public class AnalysisTableAdapter extends BaseAdapter {

    private Context context;
    private TableData table;
    /**
     * Row layout selector, fixed at construction: 1 and 2 use the inflated grid item, anything
     * else the code-built row.
     */
    private int mode;

    /**
     * Applied to every code-built row in buildRow; nothing in this class changes it from true.
     */
    private boolean enabled = true;

    /**
     * The two-argument form uses mode 0, so rows always take the code-built path.
     */
    public AnalysisTableAdapter(Context context, TableData table) {
        this.table = table;
        this.context = context;
        this.mode = 0;
    }

    public AnalysisTableAdapter(Context context, TableData table, int mode) {
        this.context = context;
        this.table = table;
        this.mode = mode;
    }

    private int getDimenPixels(int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    /**
     * First column keeps the default start edge (CENTER_VERTICAL sets no horizontal gravity), the
     * last column goes right, and middle columns are centered. Example with 4 columns: 0 left, 1
     * and 2 centered, 3 right. With a single column index 0 wins and the cell is left-aligned, and
     * a length below 1 returns CENTER.
     */
    private int getCellGravity(int index, int length) {
        int gravity = Gravity.CENTER;
        if (length < 1) {
            return gravity;
        }
        // 首尾两列分别居左和居右
        if (index == 0) {
            gravity = Gravity.CENTER_VERTICAL;
        } else if (index == length - 1) {
            gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        }
        return gravity;
    }

    /**
     * 表格行
     */
    private LinearLayout buildRow(TextView[] views) {

        // Fills the caller's views array in place, one cell per column, so getView can keep that
        // same array as the row's tag; the array must hold at least getColumnCount() entries.
        LinearLayout layout = new LinearLayout(context);
        // Uses the same horizontal padding as bindHeader so row cells sit under their header
        // cells.
        layout.setPadding(getDimenPixels(AppResources.dimen.margin_large), 0,
                getDimenPixels(AppResources.dimen.margin_large), 0);
        // Fixed row height from resources; AbsListView.LayoutParams is used because this layout is
        // returned directly as a list item.
        int height = getDimenPixels(AppResources.dimen.height_small);
        //noinspection deprecation
        layout.setLayoutParams(new AbsListView.LayoutParams(FILL_PARENT, height));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setEnabled(enabled);

        for (int i = 0; i < table.getColumnCount(); i++) {
            int gravity = getCellGravity(i, table.getColumnCount());
            // With more than three columns the last one gets weight 0.5 instead of 1. Example: 4
            // columns give weights 1, 1, 1, 0.5, so the last column takes 0.5/3.5, about 14% of
            // the width. With 3 or fewer columns all cells share the width equally.
            if (i == table.getColumnCount() - 1 && table.getColumnCount() > 3) {
                views[i] = createCell(table.getAlignment(i), gravity, 0.5F);
            } else {
                views[i] = createCell(table.getAlignment(i), gravity, 1.0F);
            }
            layout.addView(views[i]);
        }

        return layout;
    }

    /**
     * RIGHT alignment yields a MoneyTextView, which getView detects with instanceof to set a
     * numeric amount. Every other value, including the default 0 (LEFT), yields a plain TextView.
     * Horizontal gravity is passed in separately and comes from the column position, not from the
     * alignment.
     */
    private TextView createCell(int alignment, int gravity, float weight) {
        // 右对齐的列用MoneyTextView显示金额
        TextView textView;
        switch (alignment) {
            case TableData.RIGHT:
                textView = new MoneyTextView(context);
                break;
            default:
                textView = new TextView(context);
        }
        textView.setTextAppearance(context, AppResources.StyleRes.middle_text_view_appearance_style);
        textView.setGravity(gravity);
        textView.setSingleLine();

        // Zero width plus a weight lets LinearLayout divide the row width by the weights alone.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, FILL_PARENT);
        layoutParams.weight = weight;
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    /**
     * Adds header cells to a layout the caller owns, using the same gravity and weight rules as
     * buildRow so each header sits over its column. Every header cell is built as LEFT, so headers
     * stay plain TextViews even above money columns. Existing children are not removed, so calling
     * this twice on one layout doubles the header.
     */
    public void bindHeader(LinearLayout layout) {
        layout.setPadding(getDimenPixels(AppResources.dimen.margin_large), 0,
                getDimenPixels(AppResources.dimen.margin_large), 0);
        for (int i = 0; i < table.getColumnCount(); i++) {
            TextView textView;
            int gravity = getCellGravity(i, table.getColumnCount());
            if (i == table.getColumnCount() - 1 && table.getColumnCount() > 3) {
                textView = createCell(TableData.LEFT, gravity, 0.5F);
            } else {
                textView = createCell(TableData.LEFT, gravity, 1.0F);
            }
            textView.setText(table.getHeaders()[i]);
            layout.addView(textView);
        }
    }

    @Override
    public int getCount() {
        return table.getRowCount();
    }

    @Override
    public Object getItem(int position) {
        // Returns the row array itself rather than a copy, so writes to it change what the table
        // shows.
        return table.getRow(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the row order and are not stable when the
        // data changes.
        return position;
    }

    /**
     * Builds a row view once and caches its cell views as a TextView[] tag; a recycled view reuses
     * that array. A convertView must therefore come from this adapter with the same mode and
     * column count.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView[] views;
        if (convertView == null) {
            // The array is sized by column count, yet mode 1 writes indexes 0–4 and mode 2 writes
            // 0–3. Those modes therefore need at least five and four columns respectively.
            views = new TextView[table.getColumnCount()];
            View itemView;
            if (mode == 1) {
                itemView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.item_analysis_grid, null);
                views[0] = (TextView) itemView.findViewById(AppResources.IdRes2.item_grid_name_tv);
                views[1] = (TextView) itemView.findViewById(AppResources.IdRes2.item_grid_count_tv);
                // The casts make slots 2 and 3 money cells from the inflated layout, whatever the
                // column's alignment says.
                views[2] = (MoneyTextView) itemView.findViewById(AppResources.IdRes2.item_grid_data1_tv);
                views[3] = (MoneyTextView) itemView.findViewById(AppResources.IdRes2.item_grid_data2_tv);
                views[4] = (TextView) itemView.findViewById(AppResources.IdRes2.item_grid_data3_tv);
            } else if (mode == 2) {
                itemView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.item_analysis_grid, null);
                views[0] = (TextView) itemView.findViewById(AppResources.IdRes2.item_grid_name_tv);
                views[1] = (TextView) itemView.findViewById(AppResources.IdRes2.item_grid_count_tv);
                // Mode 2 skips the data1 slot: column 2 goes to data2 and column 3 to data3.
                views[2] = (MoneyTextView) itemView.findViewById(AppResources.IdRes2.item_grid_data2_tv);
                views[3] = (TextView) itemView.findViewById(AppResources.IdRes2.item_grid_data3_tv);
            } else {
                itemView = buildRow(views);
            }
            itemView.setTag(views);
            convertView = itemView;
        } else {
            views = (TextView[]) convertView.getTag();
        }

        if (mode == 1) {
            // Visibility is reset on every bind, for new and recycled rows alike.
            views[2].setVisibility(View.VISIBLE);
        }

        // 奇偶行交替背景
        if (position % 2 != 0) {
            // Example: positions 0 and 2 get analysis_grid_item_bg, positions 1 and 3 get white.
            convertView.setBackgroundResource(AppResources.ColorRes.white);
        } else {
            convertView.setBackgroundResource(AppResources.ColorRes.analysis_grid_item_bg);
        }

        // Money cells try to parse the cell string as a double. A cell that is not numeric, such
        // as a formatted rate, falls back to its raw text. Plain cells always get the raw text.
        for (int i = 0; i < table.getColumnCount(); i++) {
            if (views[i] instanceof MoneyTextView) {
                MoneyTextView moneyTextView = (MoneyTextView) views[i];
                try {
                    // Example: the cell string "1234.5" becomes setAmount(1234.5), and
                    // MoneyTextView decides how it is displayed.
                    moneyTextView.setAmount(Double.parseDouble(table.getCells()[position][i]));
                } catch (NumberFormatException e) {
                    views[i].setText(table.getCells()[position][i]);
                }
            } else {
                views[i].setText(table.getCells()[position][i]);
            }
        }
        return convertView;
    }

    /**
     * A fixed-size grid of strings with one header and one alignment per column. Sizes are set
     * once in the constructor and the setters write by index, so an out-of-range row or column
     * throws ArrayIndexOutOfBoundsException.
     */
    public static class TableData {

        /**
         * Alignment codes read by createCell: only RIGHT changes the cell type, and LEFT equals 0,
         * the value of any alignment never set.
         */
        static final int LEFT = 0;
        static final int RIGHT = 1;

        private String[][] cells;
        private String[] headers;
        private int[] alignments;
        private int rowCount = 0;
        private int columnCount = 0;

        /*
        创建Data：滞后添加数据方式
         */
        public TableData(int rowCount, int columnCount) {

            // Cells and headers start as null and alignments as 0 (LEFT) until the setters fill
            // them; a negative count throws NegativeArraySizeException.
            this.rowCount = rowCount;
            this.columnCount = columnCount;
            this.cells = new String[this.rowCount][this.columnCount];
            this.headers = new String[this.columnCount];
            this.alignments = new int[this.columnCount];
        }

        public void setAlignment(int column, int alignment) {
            this.alignments[column] = alignment;
        }

        public void setCell(int row, int column, String text) {
            this.cells[row][column] = text;
        }

        /**
         * 填充表头数据
         *
         * @param column 哪一列
         * @param text   内容
         */
        public void setHeader(int column, String text) {
            this.headers[column] = text;
        }

        public String[] getRow(int index) {
            return cells[index];
        }

        /**
         * Returns the backing array, not a copy; getView indexes it as [position][column].
         */
        public String[][] getCells() {
            return cells;
        }

        public int getRowCount() {
            return rowCount;
        }

        public int getAlignment(int columnIndex) {
            return alignments[columnIndex];
        }

        public int getColumnCount() {
            return columnCount;
        }

        public String[] getHeaders() {
            return headers;
        }

        /**
         * True when either dimension is zero or less, for example after a factory is given an
         * empty report array and so builds a table with zero rows.
         */
        public boolean isEmpty() {
            return rowCount <= 0 || columnCount <= 0;
        }

        /**
         * 利润分析--按日
         */
        public static TableData fromProfitAmounts(Context context, ProfitReport.AmountReport[] amountReports) {
            // As in every factory below, null input gives null rather than an empty table, so
            // callers must check before building an adapter.
            if (amountReports == null) {
                return null;
            }

            TableData data = new TableData(amountReports.length, 4);
            for (int i = 0; i < amountReports.length; i++) {
                ProfitReport.AmountReport report = amountReports[i];
                // The report time is cast to int before date formatting.
                data.setCell(i, 0, DateUtils.formatDate((int) report.getTime()));
                // Amounts are stored by string concatenation in RIGHT columns, so getView parses
                // them back to doubles for MoneyTextView. The rate in column 3 is LEFT and shows
                // as already-formatted text.
                data.setCell(i, 1, report.getTotalAmount() + "");
                data.setCell(i, 2, report.getTotalProfit() + "");
                data.setCell(i, 3, NumberUtils.formatProfitRate(report.getProfitRate()));
            }

            data.setHeader(0, context.getString(AppResources.StringRes.date));
            data.setHeader(1, context.getString(AppResources.StringRes.sale_amount));
            data.setHeader(2, context.getString(AppResources.StringRes.gross_profit_amount));
            data.setHeader(3, context.getString(AppResources.StringRes.gross_profit_rate));
            data.setAlignment(0, LEFT);
            data.setAlignment(1, RIGHT);
            data.setAlignment(2, RIGHT);
            data.setAlignment(3, LEFT);
            return data;
        }

        /**
         * 利润分析--按品类
         */
        public static TableData fromProfitCategories(Context context, ProfitReport.CategoryReport[] categoryReports) {
            if (categoryReports == null) {
                return null;
            }

            // Same four-column layout and alignments as fromProfitAmounts, with the category name
            // in place of the date.
            TableData data = new TableData(categoryReports.length, 4);
            for (int i = 0; i < categoryReports.length; i++) {
                ProfitReport.CategoryReport report = categoryReports[i];
                data.setCell(i, 0, report.getCategoryName());
                data.setCell(i, 1, report.getTotalAmount() + "");
                data.setCell(i, 2, report.getTotalProfit() + "");
                data.setCell(i, 3, NumberUtils.formatProfitRate(report.getProfitRate()));
            }

            data.setHeader(0, context.getString(AppResources.StringRes.product_category));
            data.setHeader(1, context.getString(AppResources.StringRes.sale_amount));
            data.setHeader(2, context.getString(AppResources.StringRes.gross_profit_amount));
            data.setHeader(3, context.getString(AppResources.StringRes.gross_profit_rate));
            data.setAlignment(0, LEFT);
            data.setAlignment(1, RIGHT);
            data.setAlignment(2, RIGHT);
            data.setAlignment(3, LEFT);
            return data;
        }

        /**
         * 利润分析--按商品
         */
        public static TableData fromProfitProducts(Context context, ProfitReport.ProductReport[] productReports) {
            if (productReports == null) {
                return null;
            }

            // Same four-column layout as fromProfitAmounts, with the product name in place of the
            // date.
            TableData data = new TableData(productReports.length, 4);
            for (int i = 0; i < productReports.length; i++) {
                ProfitReport.ProductReport report = productReports[i];
                data.setCell(i, 0, report.getProductName());
                data.setCell(i, 1, report.getTotalAmount() + "");
                data.setCell(i, 2, report.getTotalProfit() + "");
                data.setCell(i, 3, NumberUtils.formatProfitRate(report.getProfitRate()));
            }

            data.setHeader(0, context.getString(AppResources.StringRes.product_name));
            data.setHeader(1, context.getString(AppResources.StringRes.sale_amount));
            data.setHeader(2, context.getString(AppResources.StringRes.gross_profit_amount));
            data.setHeader(3, context.getString(AppResources.StringRes.gross_profit_rate));
            data.setAlignment(0, LEFT);
            data.setAlignment(1, RIGHT);
            data.setAlignment(2, RIGHT);
            data.setAlignment(3, LEFT);
            return data;
        }

        /**
         * 进货&发货分析--按日
         */
        public static TableData fromPurchaseShipmentAmounts(Context context, PurchaseShipmentReport.AmountReport[] amounts, int type) {
            if (amounts == null) {
                return null;
            }

            // Two columns, so both cells get weight 1 in code-built rows and the second is
            // right-aligned as the last column.
            TableData data = new TableData(amounts.length, 2);
            for (int i = 0; i < amounts.length; i++) {
                PurchaseShipmentReport.AmountReport report = amounts[i];
                data.setCell(i, 0, DateUtils.formatDate((int) report.time));
                data.setCell(i, 1, report.totalAmount + "");
            }

            data.setHeader(0, context.getString(AppResources.StringRes.date));
            data.setAlignment(0, LEFT);
            data.setAlignment(1, RIGHT);

            // 1: 进货, 2: 发货
            switch (type) {
                case 1:
                    data.setHeader(1, context.getString(AppResources.StringRes.purchase_amount));
                    break;
                case 2:
                    data.setHeader(1, context.getString(AppResources.StringRes.shipment_amount));
                    break;
                // Any type other than 1 or 2 falls back to the generic amount header.
                default:
                    data.setHeader(1, context.getString(AppResources.StringRes.amount));
            }

            return data;
        }

        /**
         * 进货&发货分析--按品类
         */
        public static TableData fromPurchaseShipmentCategories(Context context, PurchaseShipmentReport.CategoryReport[] categories, int type) {
            if (categories == null) {
                return null;
            }

            // Three columns: the name, a count, and the amount; three is not above three, so all
            // weights stay 1.
            TableData data = new TableData(categories.length, 3);
            for (int i = 0; i < categories.length; i++) {
                PurchaseShipmentReport.CategoryReport report = categories[i];
                data.setCell(i, 0, report.categoryName);
                // The count is cast to int, dropping any fraction: 3.7 shows as 3.
                data.setCell(i, 1, "" + (int) report.totalCount);
                data.setCell(i, 2, "" + report.totalAmount);
            }

            // Header 0 depends on type the same way as header 2: 1 and 2 get their own titles, and
            // any other value gets the plain category label.
            if (type == 1) {
                data.setHeader(0, context.getString(AppResources.StringRes.purchase_analysis_title_category));
            } else if (type == 2) {
                data.setHeader(0, context.getString(AppResources.StringRes.shipment_analysis_title_category));
            } else {
                data.setHeader(0, context.getString(AppResources.StringRes.product_category));
            }
            data.setHeader(1, context.getString(AppResources.StringRes.category_count));
            data.setAlignment(0, LEFT);
            // The count column is LEFT so it stays plain text; only the amount column becomes a
            // money cell.
            data.setAlignment(1, LEFT);
            data.setAlignment(2, RIGHT);

            switch (type) {
                case 1:
                    data.setHeader(2, context.getString(AppResources.StringRes.purchase_amount));
                    break;
                case 2:
                    data.setHeader(2, context.getString(AppResources.StringRes.shipment_amount));
                    break;
                default:
                    data.setHeader(2, context.getString(AppResources.StringRes.amount));
                    break;
            }

            return data;
        }

        /**
         * 进货&发货分析--按商品
         */
        public static TableData fromPurchaseShipmentProducts(Context context, PurchaseShipmentReport.ProductReport[] products, int type) {
            if (products == null) {
                return null;
            }

            TableData data = new TableData(products.length, 3);
            for (int i = 0; i < products.length; i++) {
                PurchaseShipmentReport.ProductReport report = products[i];
                data.setCell(i, 0, report.productName);
                double totalCount = report.totalCount;
                int unitDigits = report.unitDigits;
                String unitName = report.unitName;
                // The count is formatted with the product's own unit digits, and the unit name is
                // appended directly with no separator.
                data.setCell(i, 1, NumberUtils.formatNumber(totalCount, unitDigits) + unitName);
                data.setCell(i, 2, "" + report.totalAmount);
            }

            if (type == 1) {
                data.setHeader(0, context.getString(AppResources.StringRes.purchase_analysis_title_product));
            } else if (type == 2) {
                data.setHeader(0, context.getString(AppResources.StringRes.shipment_analysis_title_product));
            } else {
                data.setHeader(0, context.getString(AppResources.StringRes.product_name));
            }
            data.setHeader(1, context.getString(AppResources.StringRes.product_count));
            data.setAlignment(0, LEFT);
            data.setAlignment(1, LEFT);
            data.setAlignment(2, RIGHT);

            switch (type) {
                case 1:
                    data.setHeader(2, context.getString(AppResources.StringRes.purchase_amount));
                    break;
                case 2:
                    data.setHeader(2, context.getString(AppResources.StringRes.shipment_amount));
                    break;
                default:
                    data.setHeader(2, context.getString(AppResources.StringRes.amount));
                    break;
            }

            return data;
        }

        /**
         * 自定义商品分析
         */
        public static TableData fromCustomProducts(Context context, List<CustomProductReport> products) {
            if (products == null) {
                return null;
            }

            // Five columns: name, labelled quantity, sale amount, profit amount and ratio. Five is
            // the count mode 1 fills, and in code-built rows it gives the last column weight 0.5.
            TableData data = new TableData(products.size(), 5);
            for (int i = 0; i < products.size(); i++) {
                CustomProductReport report = products.get(i);
                data.setCell(i, 0, report.productName);
                // A unit with zero digits prints the count truncated to an int; any other digit
                // count prints exactly two decimals. Example: 2.5 with unitDigitsCount 1 gives the
                // prefix, then 2.50 and the unit, while 4.0 with 0 digits gives the prefix, then 4
                // and the unit.
                if (report.unitDigitsCount == 0) {
                    data.setCell(i, 1, String.format("数量:%d%s", (int) report.totalSaleCount, report.productUnit));
                } else {
                    data.setCell(i, 1, String.format("数量:%.2f%s", report.totalSaleCount, report.productUnit));
                }
                data.setCell(i, 2, "" + report.totalSaleAmount);
                data.setCell(i, 3, "" + report.totalProfitAmount);
                // 毛利率
                data.setCell(i, 4, NumberUtils.formatRatio(report.profitRatio));
            }

            data.setHeader(0, context.getString(AppResources.StringRes.product_name));
            data.setHeader(1, context.getString(AppResources.StringRes.sale_amount));
            data.setHeader(2, context.getString(AppResources.StringRes.gross_profit_amount));
            data.setHeader(3, context.getString(AppResources.StringRes.gross_profit_rate));
            data.setAlignment(0, LEFT);
            // Column 1 is LEFT because it holds a labelled quantity that would not parse as a
            // number.
            data.setAlignment(1, LEFT);
            data.setAlignment(2, RIGHT);
            data.setAlignment(3, RIGHT);
            data.setAlignment(4, LEFT);
            return data;
        }

        /**
         * 自定义品类分析
         */
        public static TableData fromCustomCategories(Context context, List<CustomCategoryReport> categories) {
            if (categories == null) {
                return null;
            }

            // Same five-column shape as fromCustomProducts, with a labelled product count in
            // column 1 instead of a quantity.
            TableData data = new TableData(categories.size(), 5);
            for (int i = 0; i < categories.size(); i++) {
                CustomCategoryReport report = categories.get(i);
                data.setCell(i, 0, report.categoryName);
                // String.format with %d requires productCount to be an integral type, otherwise it
                // throws IllegalFormatConversionException.
                data.setCell(i, 1, String.format("品类:%d", report.productCount));
                data.setCell(i, 2, "" + report.totalSaleAmount);
                data.setCell(i, 3, "" + report.totalProfitAmount);
                data.setCell(i, 4, NumberUtils.formatRatio(report.profitRatio));
            }

            data.setHeader(0, context.getString(AppResources.StringRes.product_category));
            data.setHeader(1, context.getString(AppResources.StringRes.sale_amount));
            data.setHeader(2, context.getString(AppResources.StringRes.gross_profit_amount));
            data.setHeader(3, context.getString(AppResources.StringRes.gross_profit_rate));
            data.setAlignment(0, LEFT);
            data.setAlignment(1, LEFT);
            data.setAlignment(2, RIGHT);
            data.setAlignment(3, RIGHT);
            data.setAlignment(4, LEFT);
            return data;
        }

        /**
         * 按品类退货分析
         *
         * @return 表格数据
         */
        public static TableData fromCustomCategoryReturns(Context context, List<CustomCategoryReturnReport> reports) {
            if (reports == null) {
                return null;
            }

            // Four columns: name, labelled count, returned amount as money, and ratio as text;
            // four is the count mode 2 fills.
            TableData data = new TableData(reports.size(), 4);
            for (int i = 0; i < reports.size(); i++) {
                CustomCategoryReturnReport report = reports.get(i);
                data.setCell(i, 0, report.categoryName);
                data.setCell(i, 1, String.format("品类:%d", report.productCount));
                data.setCell(i, 2, "" + report.totalSaleAmount);
                data.setCell(i, 3, NumberUtils.formatRatio(report.amountRatio));
            }

            data.setHeader(0, context.getString(AppResources.StringRes.product_category));
            data.setHeader(1, context.getString(AppResources.StringRes.return_amount));
            data.setHeader(2, context.getString(AppResources.StringRes.return_amount_ratio));
            data.setAlignment(0, LEFT);
            data.setAlignment(1, LEFT);
            data.setAlignment(2, RIGHT);
            data.setAlignment(3, LEFT);
            return data;
        }

        /**
         * 按商品退货分析
         *
         * @return 表格数据
         */
        public static TableData fromCustomProductReturns(Context context, List<CustomProductReturnReport> reports) {
            if (reports == null) {
                return null;
            }

            TableData data = new TableData(reports.size(), 4);
            for (int i = 0; i < reports.size(); i++) {
                CustomProductReturnReport report = reports.get(i);
                data.setCell(i, 0, report.productName);
                // Same quantity formatting rule as fromCustomProducts: truncated integer for zero
                // unit digits, otherwise two decimals.
                if (report.unitDigitsCount == 0) {
                    data.setCell(i, 1, String.format("数量:%d%s", (int) report.totalSaleCount, report.productUnit));
                } else {
                    data.setCell(i, 1, String.format("数量:%.2f%s", report.totalSaleCount, report.productUnit));
                }
                data.setCell(i, 2, "" + report.totalSaleAmount);
                data.setCell(i, 3, NumberUtils.formatRatio(report.amountRatio));
            }

            data.setHeader(0, context.getString(AppResources.StringRes.product_name));
            data.setHeader(1, context.getString(AppResources.StringRes.return_amount));
            data.setHeader(2, context.getString(AppResources.StringRes.return_amount_ratio));
            // Only column 2, the returned amount, is RIGHT, so it is the single money cell in
            // code-built rows.
            data.setAlignment(0, LEFT);
            data.setAlignment(1, LEFT);
            data.setAlignment(2, RIGHT);
            data.setAlignment(3, LEFT);
            return data;
        }
    }
}
