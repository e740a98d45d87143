package com.melvaren.app.ui.manifest;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.AddManifestService;

import java.util.List;

public class ManifestPendingActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, ManifestPendingActivity.class));
    }

    SwipeMenuListView listView;
    private com.melvaren.app.ui.manifest.adapter.PendingManifestAdapter adapter;
    private View emptyView;

    AddManifestService manifestService;
    List<Manifest> manifests;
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
        // Each row's swipe menu is built by type; only type 1 gets the delete, add and checkout
        // items.
        ManifestPendingActivity$1 creator = new ManifestPendingActivity$1(this);
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(menuItemClickListener);
        listView.setOnItemClickListener(itemClickListener);
    }

    SwipeMenuListView.OnMenuItemClickListener menuItemClickListener = new ManifestPendingActivity$2(this);

    AdapterView.OnItemClickListener itemClickListener = new ManifestPendingActivity$3(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manifest_pending);
        // initData is not called here; the service connection calls it once the service is bound,
        // because the menu handlers need manifestService.
        initViews();

        // If binding fails the screen closes, since every action depends on the service.
        boolean isSuccess = bindService(AddManifestService.newIntent(this), serviceConnection, BIND_AUTO_CREATE);
        isBound = isSuccess;
        if (!isSuccess) {
            finish();
        }
    }

    ServiceConnection serviceConnection = new ManifestPendingActivity$4(this);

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
        // Both broadcasts reload the pending list from the service, which is null before binding
        // or after a disconnect.
        if (manifestService != null && action != null && ("action.pendingManifest".equalsIgnoreCase(action) || "action.addManifestFinished".equalsIgnoreCase(action))) {
            manifests = manifestService.getPendingManifests();
            refreshList();
        }
    }

    /**
     * 刷新列表
     */
    final void refreshList() {
        // An empty or null list shows the empty view; the adapter is created on the first
        // non-empty list and reused afterward.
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

}
