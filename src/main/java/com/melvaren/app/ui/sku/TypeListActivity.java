/*
 * Abstract list screen for named entries: subclasses supply the unit name, deletion and optionally
 * persistence of moves, and feed data through setItems. setItems wraps the shared items list in a
 * new TypeAdapter that is installed on both a swipe-to-delete list and a drag-sort list, and the
 * edit menu item switches between them and between the add bar and the batch-delete bar. Deletions
 * and moves run in AsyncTasks that call the subclass hooks off the UI thread and refresh the views
 * in onPostExecute. Add and edit open EditActivity with request code 1, and its result reaches
 * onNameResult. onCreate must run findWidget before initWidget and setListener, and setItems needs
 * the widgets found there.
 */
package com.melvaren.app.ui.sku;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.res.ResourceIds;
import com.melvaren.app.ui.EditActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public abstract class TypeListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Normal-mode list with a swipe delete menu; hidden in edit mode unless noSort is true.
     */
    protected SwipeMenuListView listView;
    /**
     * Drag-to-reorder list shown only in edit mode when noSort is false; setItems gives it the
     * same adapter as listView, so both always show the same rows.
     */
    private DragSortListView sortListView;

    private RelativeLayout bottomEditLayout;
    private TextView selectedCountText;
    private TextView selectAllText;
    private TextView deleteText;

    private RelativeLayout bottomAddLayout;
    protected TextView countText;
    protected ImageButton addButton;

    protected TextView emptyView;

    protected Context context;
    private TypeAdapter adapter;
    protected List<TypeItem> items;
    /**
     * Position scrolled to each time setItems installs a new adapter.
     */
    protected int selectedPosition;
    /**
     * Row whose name equals this value shows the select icon; null matches no row.
     */
    protected String selectedItemName;
    /**
     * Mirrors the menu toggle; the adapter keeps its own copy, which setItems carries over to each
     * new adapter.
     */
    private boolean editMode;
    /**
     * True means the next tap on the select-all text checks every item; each edit-mode toggle
     * resets it to true.
     */
    private boolean selectAllToggle = true;

    protected Dialog progressDialog;

    protected SwipeMenuCreator menuCreator;

    /**
     * Read by setItems when configuring the adapter, so a change only reaches rows after the next
     * setItems; when true, edit mode keeps listView and shows no drag or top handles.
     */
    protected boolean noSort;

    /**
     * Passed to the adapter in setItems; when false the take-on text is hidden in every row state.
     */
    protected boolean takeOnVisible;

    /**
     * Appended to the count text and to the messages DeleteTask returns.
     */
    protected abstract String getUnitName();

    /**
     * Whether the list was started as a picker (its start helper marks the intent).
     */
    protected boolean isSelectMode() {
        return getIntent().getBooleanExtra("extra_key_select_mode", false);
    }

    /**
     * 删除指定项
     * 如果成功删除，返回空字符串，如果不能删除，返回提示字符串
     *
     * @param item 要删除项
     */
    protected abstract String deleteItem(TypeItem item);

    /**
     * Receives the adapter position of the row whose take-on text was tapped.
     */
    protected void onTakeOnClicked(int position) {
        // do nothing
    }

    /**
     * Result comes back through onActivityResult with request code 1 and is handed to
     * onNameResult.
     */
    protected void editItem(TypeItem item, int position) {
        EditActivity.start(TypeListActivity.this, 1, item.name, "");
    }

    /**
     * Called with the "extra.defaultValue" and "extra.result" extras of an OK result for request
     * code 1; the default ignores them.
     */
    protected void onNameResult(String defaultValue, String name) {

    }

    /**
     * Runs on SortTask's background thread after the in-memory list has already been reordered;
     * onMoveResult ignores the returned value, so returning false does not restore the previous
     * order.
     */
    protected boolean onItemMove(int firstIndex, int secondIndex) {
        return false;
    }

    /**
     * Linear scan returning the first exact match, or null when the list is missing or the name is
     * null or empty.
     */
    protected TypeItem findItemByName(String name) {
        if (items == null || TextUtils.isEmpty(name)) {
            return null;
        }

        for (TypeItem tmpItem : items) {
            if (name.equals(tmpItem.name)) {
                return tmpItem;
            }
        }

        return null;
    }

    /**
     * getNamesExcluding(null) returns every current name, since no name equals null; it returns
     * null when items has not been set.
     */
    protected void addItem() {
        EditActivity.start(TypeListActivity.this, 1, "", "名称", false, (ArrayList) getNamesExcluding(null));
    }

    /**
     * For a count of 3 the text is "3", the fixed suffix, then getUnitName().
     */
    protected void updateCountText(int count) {
        countText.setText(count + "种" + getUnitName());
    }

    /**
     * Reorders in memory first so the list updates at once, then SortTask hands the indexes to
     * onItemMove. Remove-then-insert means secondIndex is the final position: moving 0 to 2 in
     * [A,B,C,D] gives [B,C,A,D], and moving 3 to 0 gives [D,A,B,C].
     */
    private void moveItem(int firstIndex, int secondIndex, boolean top) {
        // Equal indexes return before any task starts, so no saving dialog or toast appears.
        if (firstIndex == secondIndex) {
            return;
        }

        TypeItem item = (TypeItem) adapter.getItem(firstIndex);
        items.remove(firstIndex);
        items.add(secondIndex, item);

        adapter.notifyDataSetChanged();

        new SortTask(top).execute(firstIndex, secondIndex);
    }

    /**
     * Updates the label, sets every item's checked flag, then recounts so the footer matches the
     * rows.
     */
    private void selectAll(boolean selectAll) {
        if (selectAll) {
            selectAllText.setText("取消全选");
        } else {
            selectAllText.setText("全选");
        }

        for (TypeItem item : items) {
            item.checked = selectAll;
        }

        adapter.notifyDataSetChanged();

        updateSelectedCount();
    }

    /**
     * Counts checked items in items and shows the total in the footer.
     */
    private void updateSelectedCount() {
        int count = 0;
        for (TypeItem item : items) {
            count = item.checked ? count + 1 : count;
        }

        selectedCountText.setText("已选中" + count + "种");
    }

    /**
     * Installs the menu from the overridable createMenuCreator and one click handler that maps
     * menu item ids to actions.
     */
    private void setupSwipeMenu() {
        createMenuCreator();

        // set creator
        listView.setMenuCreator(menuCreator);

        // step 2. listener item click event
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                TypeItem item;
                // Only id 0, the delete item built in createMenuCreator, has an action; any other
                // id just closes the menu.
                switch (menu.getMenuItem(index).getId()) {
                    case 0:
                        // delete
                        item = items.get(position);
                        // A refusal message returned by deleteItem is shown as an alert.
                        String message = deleteItem(item);
                        if (!TextUtils.isEmpty(message)) {
                            DialogUtils.showAlertDialog(context, "", message);
                        }
                        break;
                }

                // The menu is closed after every click, and returning true marks the click as
                // handled.
                listView.smoothCloseMenu();
                return true;
            }
        });
    }

    /**
     * Copies into an array for the varargs task; the array length picks DeleteTask's single-item
     * or multi-item path.
     */
    protected void deleteItems(List<TypeItem> deleteItems) {
        TypeItem[] temp = new TypeItem[deleteItems.size()];
        deleteItems.toArray(temp);

        new DeleteTask().execute(temp);
    }

    /**
     * For names [A,B,C] and exclusiveName B the result is [A,C]; a null exclusiveName keeps all of
     * them, and a missing items list gives null instead of an empty list.
     */
    protected List<String> getNamesExcluding(String exclusiveName) {
        List<String> names = null;
        if (items != null) {
            names = new ArrayList<>();

            for (TypeItem item : items) {
                if (!item.getName().equals(exclusiveName)) {
                    names.add(item.getName());
                }
            }
        }
        return names;
    }

    /**
     * Called from initWidget after onInitData, so flags set in onInitData are cleared back to
     * false.
     */
    protected void resetState() {
        noSort = false;
        takeOnVisible = false;
    }

    /**
     * The list is kept by reference, so the adapter, DeleteTask and moveItem all change this same
     * object.
     */
    protected void setItems(List<TypeItem> items) {
        this.items = items;
        if (this.items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        // Carrying over the old adapter's edit state keeps an open edit session when the data is
        // reloaded.
        boolean editMode = adapter != null ? adapter.isEditMode() : false;
        adapter = new TypeAdapter(this, this.items);
        adapter.setEditMode(editMode);
        adapter.setNoSort(noSort);
        adapter.setShowTakeOn(takeOnVisible);

        listView.setAdapter(adapter);

        // Restores the scroll position, because replacing the adapter resets it.
        listView.setSelection(selectedPosition);

        // 为DragSortListView设置适配器和drop监听
        sortListView.setAdapter(adapter);
        sortListView.setDropListener(dropListener);

        setupSwipeMenu();
        listView.setMenuCreator(menuCreator);

        updateCountText(this.items.size());
    }

    /**
     * Hook run from initWidget before resetState and before items is replaced by an empty list.
     */
    protected void onInitData() {

    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // Order matters: onInitData runs first, then resetState clears the display flags, then
        // items becomes a fresh empty list.
        onInitData();

        resetState();

        // 初始化列表内容
        items = new ArrayList<>();
    }

    // 即时排序监听
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

        // top is false, so a drag-and-drop move shows no "top" toast.
        @Override
        public void drop(int from, int to) {
            moveItem(from, to, false);
        }
    };

    /**
     * Overridable; any replacement must give the delete item id 0 to match the switch in
     * setupSwipeMenu.
     */
    protected void createMenuCreator() {
        menuCreator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        context);
                // set item background
                deleteItem.setId(0);
                // Width is 70 dp converted to pixels for the current screen density.
                deleteItem.setBackground(ResourceIds.AppResources.color.primary);
                // set item width
                deleteItem.setWidth(DensityUtils.dpToPx(context, 70.0F));
                // set item title
                deleteItem.setTitle("删除");
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setTitleSize(18);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
    }

    /**
     * 在后台删除项
     */
    private class DeleteTask extends AsyncTask<TypeItem, Void, String> {

        /**
         * Filled on the background thread and read in onDeleteResult; each execution uses a new
         * task, so the list starts empty.
         */
        private final List<TypeItem> deletedItems = new ArrayList<>();

        @Override
        protected String doInBackground(TypeItem... params) {
            return deleteInBackground(params);
        }

        @Override
        protected void onPostExecute(String s) {
            onDeleteResult(s);
        }

        /**
         * Only the multi-item path collects successful deletions, which are removed from items on
         * the UI thread. With a single item, removing it is left to deleteItem or to a later
         * setItems. In the loop, result ends up as the message of the last failed item, or empty
         * if every checked item was deleted.
         */
        protected String deleteInBackground(TypeItem... params) {
            String result = "";

            if (params == null || params.length == 0) {
                result = "没有要删除的" + getUnitName();
            } else if (params.length == 1) {
                result = deleteItem(params[0]);
            } else {
                // With three checked items where only the second fails with message m, result is m
                // and deletedItems holds the first and third.
                boolean hasChecked = false;
                for (TypeItem item : params) {
                    if (item.checked) {
                        hasChecked = true;
                        String itemResult = deleteItem(item);

                        if (TextUtils.isEmpty(itemResult)) {
                            deletedItems.add(item);
                        } else {
                            result = itemResult;
                        }
                    }
                }

                // Several items were passed but none was checked, so this message replaces any
                // result.
                if (!hasChecked) {
                    result = "请选择要删除的" + getUnitName();
                }
            }

            return result;
        }

        /**
         * Runs on the UI thread. Items collected by the multi-item path are removed here; count
         * and empty view are refreshed only if something was removed. An empty message refreshes
         * the rows and selection count and shows a toast; otherwise the message is shown as an
         * alert.
         */
        protected void onDeleteResult(String s) {
            super.onPostExecute(s);
            items.removeAll(deletedItems);
            if (!deletedItems.isEmpty()) {
                adapter.notifyDataSetChanged();
                updateCountText(items.size());
                emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
            }
            if (TextUtils.isEmpty(s)) {
                adapter.notifyDataSetChanged();

                updateSelectedCount();

                ToastUtils.showShortToast(context, "删除成功.");
            } else {
                DialogUtils.showAlertDialog(context, "", s);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results with request code 1 reach onNameResult; OK results with other codes are
        // dropped without calling super, while non-OK results go to super.
        if (resultCode == Activity.RESULT_OK) {
            String name = data.getStringExtra("extra.result");
            String defaultValue = data.getStringExtra("extra.defaultValue");

            switch (requestCode) {
                case 1:
                    onNameResult(defaultValue, name);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // One handler for the delete, add and select-all controls, told apart by view id.
        int id = v.getId();
        if (id == ResourceIds.AppResources.IdRes2.bottom_delete_tv) {
            // Only checked items are passed on, so one checked item takes the single-item delete
            // path and none gives an empty array and its message.
            List<TypeItem> deleteItems = new ArrayList<>();
            for (TypeItem item : items) {
                if (item.checked) {
                    deleteItems.add(item);
                }
            }

            deleteItems(deleteItems);
        } else if (id == ResourceIds.AppResources.IdRes2.bottom_add_ib) {
            addItem();
        } else if (id == ResourceIds.AppResources.IdRes2.bottom_select_all_tv) {
            // Flips between select-all and clear-all on each tap.
            if (selectAllToggle) {
                selectAll(true);
                selectAllToggle = false;
            } else {
                selectAll(false);
                selectAllToggle = true;
            }
        }
    }

    /**
     * Layout and context must exist before findWidget, and widgets must be found before initWidget
     * and setListener use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.AppResources.LayoutRes.activity_list_type);

        context = this;

        findWidget();
        initWidget();

        setListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The edit item from this menu is handled in onOptionsItemSelected.
        getMenuInflater().inflate(ResourceIds.AppResources.MenuRes.menu_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        // Closes a saving dialog SortTask may still be showing when the screen goes away.
        DialogUtils.dismissDialog(progressDialog);

        super.onDestroy();
    }

    /**
     * Shared by both lists. A visible row checkbox marks edit mode, since getView shows it in both
     * edit branches; the tap then sets checked to the opposite of the checkbox's current state.
     * Otherwise the tap opens the editor.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TypeItem item = items.get(position);

        CheckBox selectBox = (CheckBox) view.findViewById(ResourceIds.AppResources.IdRes2.type_select_cb);

        if (selectBox.getVisibility() == View.VISIBLE) {
            item.checked = !selectBox.isChecked();

            adapter.notifyDataSetChanged();

            updateSelectedCount();
        } else {
            editItem(item, position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Toggles edit mode: the menu title, the adapter flag, the visible list (only when sorting
        // is allowed) and the bottom bar switch together.
        if (item.getItemId() == ResourceIds.AppResources.IdRes2.menu_item_edit) {
            if (!editMode) {
                item.setTitle(getString(ResourceIds.AppResources.StringRes.cancel));
                editMode = true;
                adapter.setEditMode(true);

                if (!noSort) {
                    listView.setVisibility(View.GONE);
                    sortListView.setVisibility(View.VISIBLE);
                }

                bottomEditLayout.setVisibility(View.VISIBLE);
                bottomAddLayout.setVisibility(View.GONE);
            } else {
                item.setTitle(getString(ResourceIds.AppResources.StringRes.edit));
                editMode = false;
                adapter.setEditMode(false);

                if (!noSort) {
                    sortListView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }

                bottomAddLayout.setVisibility(View.VISIBLE);
                bottomEditLayout.setVisibility(View.GONE);
            }

            // Checks are cleared on entering and on leaving edit mode, so a batch always starts
            // from nothing selected.
            for (TypeItem tmpItem : items) {
                tmpItem.checked = false;
            }

            selectAllToggle = true;
            selectAllText.setText("全选");
            adapter.notifyDataSetChanged();

            updateSelectedCount();

        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        listView = (SwipeMenuListView) findViewById(ResourceIds.AppResources.IdRes2.type_list_lv);
        sortListView = (DragSortListView) findViewById(ResourceIds.AppResources.IdRes2.type_sort_list_lv);

        bottomEditLayout = (RelativeLayout) findViewById(ResourceIds.AppResources.IdRes2.bottom_edit_rl);
        selectedCountText = (TextView) findViewById(ResourceIds.AppResources.IdRes2.bottom_select_count_tv);
        selectAllText = (TextView) findViewById(ResourceIds.AppResources.IdRes2.bottom_select_all_tv);
        deleteText = (TextView) findViewById(ResourceIds.AppResources.IdRes2.bottom_delete_tv);

        bottomAddLayout = (RelativeLayout) findViewById(ResourceIds.AppResources.IdRes2.bottom_add_rl);
        countText = (TextView) findViewById(ResourceIds.AppResources.IdRes2.bottom_count_tv);
        addButton = (ImageButton) findViewById(ResourceIds.AppResources.IdRes2.bottom_add_ib);

        emptyView = (TextView) findViewById(ResourceIds.AppResources.IdRes2.default_content_tv);
    }

    @Override
    protected void setListener() {
        // Both lists share this activity as item click listener, so onItemClick serves normal and
        // sort modes.
        super.setListener();

        listView.setOnItemClickListener(this);

        // 列表项点击事件
        sortListView.setOnItemClickListener(this);

        selectAllText.setOnClickListener(this);

        addButton.setOnClickListener(this);

        deleteText.setOnClickListener(this);
    }

    /**
     * Row data; name is shown and compared, checked holds batch selection, and order is stored but
     * not read in this class.
     */
    public static class TypeItem {
        String name;
        String remark;
        boolean checked;
        int order;

        public TypeItem(String name, String remark, boolean checked, int order) {
            super();
            this.name = name;
            this.checked = checked;
            this.remark = remark;
            this.order = order;
        }

        public String getName() {
            return name;
        }

        public String getRemark() {
            return remark;
        }
    }

    /**
     * Holds its own copies of the edit, no-sort and take-on flags, set by setItems and
     * onOptionsItemSelected, and reads rows from the list it was given.
     */
    private class TypeAdapter extends BaseAdapter {

        private List<TypeItem> items;
        private LayoutInflater inflater;
        private boolean editMode;
        private boolean noSort;
        private boolean showTakeOn;

        public TypeAdapter(Context context, List<TypeItem> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        public void setShowTakeOn(boolean showTakeOn) {
            this.showTakeOn = showTakeOn;
        }

        public boolean isEditMode() {
            return editMode;
        }

        public void setNoSort(boolean noSort) {
            this.noSort = noSort;
        }

        public void setEditMode(boolean editMode) {
            this.editMode = editMode;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, so ids follow the current order and shift after a move
            // or delete.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Child views are looked up once per inflated row and cached in its tag for reuse.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(ResourceIds.AppResources.LayoutRes.item_type, parent, false);

                viewHolder.selectBox = (CheckBox) convertView.findViewById(ResourceIds.AppResources.IdRes2.type_select_cb);
                viewHolder.nameText = (TextView) convertView.findViewById(ResourceIds.AppResources.IdRes2.type_name_tv);
                viewHolder.takeOnText = (TextView) convertView.findViewById(ResourceIds.AppResources.IdRes2.take_on_tv);
                viewHolder.arrowIcon = (ImageView) convertView.findViewById(ResourceIds.AppResources.IdRes2.type_arrow_iv);
                viewHolder.selectIcon = (ImageView) convertView.findViewById(ResourceIds.AppResources.IdRes2.type_select_iv);
                viewHolder.dragIcon = (ImageView) convertView.findViewById(ResourceIds.AppResources.IdRes2.type_handle_drag_iv);
                viewHolder.topIcon = (ImageView) convertView.findViewById(ResourceIds.AppResources.IdRes2.type_handle_top_iv);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            TypeItem item = items.get(position);

            viewHolder.nameText.setText(item.name);
            viewHolder.selectBox.setChecked(item.checked);

            // Four states: no-sort viewing shows only the name; no-sort editing adds the checkbox;
            // sortable viewing shows arrow and take-on text without checkbox; sortable editing
            // shows checkbox, drag handle and top icon.
            if (noSort && !editMode) {
                viewHolder.takeOnText.setVisibility(View.GONE);
                viewHolder.arrowIcon.setVisibility(View.GONE);
                viewHolder.selectBox.setVisibility(View.GONE);

                // 只有编辑状态下才显示拖动排序
                viewHolder.dragIcon.setVisibility(View.GONE);
            } else if (noSort && editMode) {
                viewHolder.arrowIcon.setVisibility(View.GONE);
                viewHolder.takeOnText.setVisibility(View.GONE);
                viewHolder.selectBox.setVisibility(View.VISIBLE);

                // 只有编辑状态下才显示拖动排序
                viewHolder.dragIcon.setVisibility(View.GONE);
            } else if (!noSort && !editMode) {
                viewHolder.arrowIcon.setVisibility(View.VISIBLE);
                viewHolder.takeOnText.setVisibility(View.VISIBLE);
                viewHolder.selectBox.setVisibility(View.GONE);

                // 只有编辑状态下才显示拖动排序
                viewHolder.dragIcon.setVisibility(View.GONE);
                viewHolder.topIcon.setVisibility(View.GONE);
            } else {
                viewHolder.arrowIcon.setVisibility(View.GONE);
                viewHolder.takeOnText.setVisibility(View.GONE);
                viewHolder.selectBox.setVisibility(View.VISIBLE);

                // 只有编辑状态下才显示拖动排序
                viewHolder.dragIcon.setVisibility(View.VISIBLE);
                viewHolder.topIcon.setVisibility(View.VISIBLE);
                // 置顶
                viewHolder.topIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moveItem(position, 0, true);
                    }
                });
            }

            // The take-on flag overrides the state branches above.
            if (!showTakeOn) {
                viewHolder.takeOnText.setVisibility(View.GONE);
            }

            // Bound in every state, even when the text is hidden, so recycled rows always report
            // their current position.
            viewHolder.takeOnText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTakeOnClicked(position);
                }
            });

            // Only rows whose name matches selectedItemName show the select icon.
            if (item.name.equals(selectedItemName)) {
                viewHolder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectIcon.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            CheckBox selectBox;
            TextView nameText;
            TextView takeOnText;
            ImageView arrowIcon;
            ImageView selectIcon;
            ImageView dragIcon;
            ImageView topIcon;
        }

    }

    private class SortTask extends AsyncTask<Integer, Void, Boolean> {

        /**
         * When true, onMoveResult shows the "top" toast after saving.
         */
        private boolean top;

        public SortTask(boolean top) {
            this.top = top;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return moveInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onMoveResult(aBoolean);
        }

        @Override
        protected void onPreExecute() {
            // Any earlier dialog is dismissed before a new one is assigned, so quick successive
            // moves leave one dialog referenced by progressDialog.
            DialogUtils.dismissDialog(progressDialog);

            progressDialog = LoadingDialogHelper.showLoadingDialog(context, "正在保存");
        }

        protected Boolean moveInBackground(Integer... params) {
            // params[0] is the original index and params[1] the final index, as passed by
            // moveItem.
            int first = params[0];
            int second = params[1];

            return onItemMove(first, second);
        }

        protected void onMoveResult(Boolean aBoolean) {
            // Refreshes the rows and closes the dialog whatever onItemMove returned.
            adapter.notifyDataSetChanged();

            DialogUtils.dismissDialog(progressDialog);

            if (top) {
                ToastUtils.showShortToast(context, "已置顶");
            }
        }

    }

}
