package com.melvaren.app.ui.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.ui.contacts.selection.CommunicationListAdapter;
import com.melvaren.app.ui.res.R;
import com.melvaren.app.widget.SearchView;
import com.melvaren.lib.modcore.model.Contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * 按关系(客户/供应商/同事)列出联系人, 可搜索、分页加载; 以startForResult打开时点选联系人后返回
 */
public class RelationshipActivity extends BaseActivity implements RelationshipPresenter.RelationshipView,
        AdapterView.OnItemClickListener {

    private static final String EXTRA_RELATIONSHIP = "extra.relationship";
    private static final String EXTRA_CHOOSE = "extra.choose";

    private RelationshipPresenter presenter;

    private SearchView searchView;
    private ListView contactsLv;
    private TextView emptyTv;
    private CommunicationListAdapter adapter;

    private String relationship;
    private String searchText = "";
    private boolean choose;

    /**
     * 会员(客户)列表
     */
    public static void start(Context context) {
        start(context, context.getString(R.string.customer));
    }

    public static void start(Context context, String relationship) {
        Intent intent = new Intent(context, RelationshipActivity.class);
        intent.putExtra(EXTRA_RELATIONSHIP, relationship);
        context.startActivity(intent);
    }

    public static void launch(@NonNull Context context, String relationship) {
        start(context, relationship);
    }

    /**
     * 选择联系人, 结果以"extra.contacts"返回
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, RelationshipActivity.class);
        intent.putExtra(EXTRA_RELATIONSHIP, activity.getString(R.string.supplier));
        intent.putExtra(EXTRA_CHOOSE, true);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relationship);
        relationship = getIntent().getStringExtra(EXTRA_RELATIONSHIP);
        if (TextUtils.isEmpty(relationship)) {
            relationship = getString(R.string.customer);
        }
        choose = getIntent().getBooleanExtra(EXTRA_CHOOSE, false);
        findWidget();
        initWidget();
        setListener();
        presenter.loadMoreContacts(searchText, relationship);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        searchView = (SearchView) findViewById(R.id.relationship_search_view);
        contactsLv = (ListView) findViewById(R.id.relationship_lv);
        emptyTv = (TextView) findViewById(R.id.relationship_empty_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText(relationship);
        searchView.setHint(R.string.input_contacts_info);
        searchView.setCancelBtnVisible(false);
    }

    @Override
    protected void setListener() {
        super.setListener();
        contactsLv.setOnItemClickListener(this);
        contactsLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 滑到底部时加载下一页
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    presenter.loadMoreContacts(searchText, relationship);
                }
            }
        });
        searchView.setOnSearchViewClickListener(new SearchView.OnSearchViewClickListener() {
            @Override
            public void cancelSearch() {
            }

            @Override
            public void notifySearch(String inputText) {
                searchText = inputText == null ? "" : inputText;
                presenter.loadMoreContacts(searchText, relationship);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!choose) {
            getMenuInflater().inflate(R.menu.menu_add, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_add) {
            ContactsEditActivity.startWithRelationship(mContext, relationship);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showNoMore() {
    }

    @Override
    public void showContacts(@NonNull List<? extends Contacts> contacts) {
        List<Contacts> list = new ArrayList<>(contacts);
        emptyTv.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        if (adapter == null) {
            adapter = new CommunicationListAdapter(mContext, list, false);
            contactsLv.setAdapter(adapter);
        } else {
            adapter.setContacts(list, false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = adapter.getItem(position);
        if (!(item instanceof Contacts)) {
            return;
        }
        Contacts contacts = (Contacts) item;
        if (choose) {
            Intent data = new Intent();
            data.putExtra("extra.contacts", contacts);
            setResult(RESULT_OK, data);
            finish();
        } else {
            ContactsDetailActivity.Companion.start(mContext, contacts.getUuid(), position % 6);
        }
    }
}
