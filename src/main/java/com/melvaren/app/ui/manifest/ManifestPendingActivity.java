/*
 * Lists pending manifests held by a bound manifest service and lets the user open, continue, check
 * out or delete each one. onCreate binds the service and finishes if binding fails. The title, the
 * swipe menu and the first list load wait until the connection callback delivers the service.
 * After that, broadcasts for pending or finished manifests reload the list from the service, and
 * swipe actions select or remove drafts through it. Row positions index into the manifests field,
 * so each reload replaces that field before refreshList runs.
 */
package com.melvaren.app.ui.manifest;

import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.util.DisplayUtils;
import com.melvaren.app.util.ToastUtils;
import com.melvaren.app.ui.account.CheckoutActivity;
import com.melvaren.app.ui.product.ChooseProductActivity;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.AddManifestService;
import com.melvaren.lib.modservice.service.ManifestBinder;

import java.util.List;

public class ManifestPendingActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, ManifestPendingActivity.class));
    }

    SwipeMenuListView listView;
    private com.melvaren.app.ui.manifest.adapter.PendingManifestAdapter adapter;
    private View emptyView;

    /**
     * Null until the connection callback runs, and null again after a disconnect. The broadcast
     * handler and the swipe menu handler check it before use.
     */
    AddManifestService manifestService;
    List<Manifest> manifests;
    /**
     * True only when bindService succeeded, so onDestroy unbinds once and never after a failed
     * bind.
     */
    private boolean isBound;

    @Override
    protected String getPageName() {
        return "挂单列表";
    }

    @Override
    protected void initViews() {
        super.initViews();

        listView = (SwipeMenuListView) findViewById(R.id.activity_manifest_pending_lv);
        emptyView = findViewById(R.id.activity_manifest_empty_view);
    }

    @Override
    protected void initData() {
        super.initData();

        setTitleText("挂单管理");

        setupSwipeMenu();
    }

    /**
     * 侧滑菜单
     */
    private void setupSwipeMenu() {
        PendingMenuCreator creator = new PendingMenuCreator(this);
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(menuItemClickListener);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Field initializers run during construction, before onCreate, so both listeners exist by the
     * time setupSwipeMenu attaches them.
     */
    SwipeMenuListView.OnMenuItemClickListener menuItemClickListener = new PendingMenuItemClickListener(this);

    AdapterView.OnItemClickListener itemClickListener = new PendingItemClickListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manifest_pending);
        initViews();

        // initData is not called here. It runs from onServiceConnected, so the title and swipe
        // menu are set up together with the first list load.
        boolean isSuccess = bindService(AddManifestService.newIntent(this), serviceConnection, BIND_AUTO_CREATE);
        isBound = isSuccess;
        if (!isSuccess) {
            finish();
        }
    }

    ServiceConnection serviceConnection = new ManifestServiceConnection(this);

    @Override
    protected void onDestroy() {
        // Unbind whenever the bind succeeded, whether or not the service is still connected.
        if (isBound) {
            isBound = false;
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    @Override
    protected void onActionReceived(Intent intent) {
        super.onActionReceived(intent);

        String action = intent.getAction();
        // Both actions are the ones returned by getActions, and matching ignores case. Broadcasts
        // that arrive before the service connects are skipped, since the connection callback loads
        // the list itself.
        if (manifestService != null && action != null && ("action.pendingManifest".equalsIgnoreCase(action) || "action.addManifestFinished".equalsIgnoreCase(action))) {
            manifests = manifestService.getPendingManifests();
            refreshList();
        }
    }

    /**
     * 刷新列表
     */
    final void refreshList() {
        // A null or empty list shows the empty view instead. The adapter is created on the first
        // non-empty load; after that it is only given the new list and notified, so the list view
        // keeps a single adapter.
        if (manifests != null && manifests.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            if (adapter == null) {
                adapter = new com.melvaren.app.ui.manifest.adapter.PendingManifestAdapter(this, null, manifests, listView, false);
                listView.setAdapter(adapter);
            } else {
                adapter.setManifests(manifests);
                adapter.notifyDataSetChanged();
            }
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String[] getActions() {
        return new String[]{
                "action.pendingManifest", "action.addManifestFinished"
        };
    }

    static class PendingMenuCreator implements SwipeMenuCreator {
        final ManifestPendingActivity activity;

        PendingMenuCreator(ManifestPendingActivity activity) {
            this.activity = activity;
        }

        public void create(SwipeMenu menu) {
            // Only rows of view type 1 get swipe items; any other type gets an empty menu. Items
            // are added in the order delete, continue, checkout. The menu index passed to the
            // click handler follows this order, while the handler switches on the id instead.
            switch(menu.getViewType()) {
            case 1:
                SwipeMenuItem deleteItem = new SwipeMenuItem(this.activity);
                deleteItem.setBackground(R.color.x_dark_gray);
                // All three items are 70dp wide with the same background. The integer passed to setId() is
                // the action id the click handler switches on: 2 deletes, 0 continues adding, 1 checks
                // out.
                deleteItem.setWidth(DisplayUtils.dpToPx(this.activity, 70.0F));
                deleteItem.setIcon(R.drawable.pending_more_open_delete);
                deleteItem.setId(2);
                menu.addMenuItem(deleteItem);
                SwipeMenuItem addItem = new SwipeMenuItem(this.activity);
                addItem.setBackground(R.color.x_dark_gray);
                addItem.setWidth(DisplayUtils.dpToPx(this.activity, 70.0F));
                addItem.setTitle("继续添加");
                addItem.setIcon(R.drawable.pending_more_open_add);
                addItem.setId(0);
                menu.addMenuItem(addItem);
                SwipeMenuItem checkoutItem = new SwipeMenuItem(this.activity);
                checkoutItem.setBackground(R.color.x_dark_gray);
                checkoutItem.setWidth(DisplayUtils.dpToPx(this.activity, 70.0F));
                checkoutItem.setTitle("结账");
                checkoutItem.setIcon(R.drawable.pending_more_open_checkout);
                checkoutItem.setId(1);
                menu.addMenuItem(checkoutItem);
            default:
            }
        }
    }

    static class PendingMenuItemClickListener implements SwipeMenuListView.OnMenuItemClickListener {
        final ManifestPendingActivity activity;

        PendingMenuItemClickListener(ManifestPendingActivity activity) {
            this.activity = activity;
        }

        /**
         * Returns false without acting while the service is unavailable. Otherwise the row
         * position picks the manifest, and the item's id, not its index, chooses the action: 0
         * selects the draft and opens product choice for its type, 1 selects it and opens
         * checkout, 2 removes it. Any handled click closes the open menu.
         */
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            boolean handled;
            if(this.activity.manifestService == null) {
                handled = false;
            } else {
                Manifest theManifest = (Manifest)this.activity.manifests.get(position);
                String theManifestId = theManifest.getId();
                SwipeMenuItem item = menu.getMenuItem(index);
                switch(item.getId()) {
                case 0:
                    this.activity.manifestService.selectDraft(theManifestId);
                    ChooseProductActivity.startWithType(this.activity.mContext, theManifest.getType());
                    break;
                case 1:
                    this.activity.manifestService.selectDraft(theManifestId);
                    CheckoutActivity.start(this.activity.mContext);
                    break;
                case 2:
                    this.activity.manifestService.removeDraft(theManifestId);
                    ToastUtils.show(this.activity, "删除成功");
                    // After a delete, the list is reloaded from the service rather than edited in
                    // place. When nothing remains, the service is asked to stop itself.
                    this.activity.manifests = this.activity.manifestService.getPendingManifests();
                    this.activity.refreshList();
                    if(this.activity.manifests == null || this.activity.manifests.size() == 0) {
                        this.activity.manifestService.stopSelf();
                    }
                }

                this.activity.listView.smoothCloseMenu();
                handled = true;
            }

            return handled;
        }
    }

    static class PendingItemClickListener implements AdapterView.OnItemClickListener {
        final ManifestPendingActivity activity;

        PendingItemClickListener(ManifestPendingActivity activity) {
            this.activity = activity;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping a row selects that draft in the service and opens the sale manifest screen.
            // The position indexes the manifests list that the adapter was last given.
            String theManifestId = ((Manifest)this.activity.manifests.get(position)).getId();
            this.activity.manifestService.selectDraft(theManifestId);
            SaleManifestActivity.start(this.activity.mContext);
        }
    }

    static class ManifestServiceConnection implements ServiceConnection {
        final ManifestPendingActivity activity;

        ManifestServiceConnection(ManifestPendingActivity activity) {
            this.activity = activity;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ManifestBinder. Its service is kept and the pending list is
            // loaded, then initData sets the title and swipe menu before refreshList shows the
            // rows.
            this.activity.manifestService = ((ManifestBinder)service).getService();
            this.activity.manifests = this.activity.manifestService.getPendingManifests();
            this.activity.initData();
            this.activity.refreshList();
        }

        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the menu handler and the broadcast reload treat the
            // service as unavailable until it reconnects.
            this.activity.manifestService = null;
        }
    }
}
