/*
 * Lists the book's roles and opens RolePermissionActivity for the role that is tapped. onCreate
 * binds the list view, asks the presenter for all roles when one is present, and registers the
 * click listener. setRoles later fills the list through a RoleAdapter, and setFlag does nothing
 * here.
 */
package com.melvaren.app.ui.role;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.common.res.R;
import com.melvaren.app.presenter.role.IRolePresenter;
import com.melvaren.app.ui.role.adapter.RoleAdapter;
import com.melvaren.app.view.role.RoleView;
import com.melvaren.lib.modcore.model.Role;

import java.util.ArrayList;
import java.util.List;

/**
 * 角色 界面
 */

public class RoleActivity extends BaseActivity implements AdapterView.OnItemClickListener, RoleView {

    /**
     * The list shows the roles that setRoles keeps after filtering.
     */
    private ListView roleListView;

    private IRolePresenter rolePresenter;

    /**
     * 启动 {@link RoleActivity}
     *
     */
    public static void start(Context context) {
        // Sets only the target class; no role or other extras are passed.
        Intent intent = new Intent(context, RoleActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_role);

        findWidget();

        initWidget();

        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        roleListView = (ListView) findViewById(R.id.role_lv);

    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("角色");
        // Querying is skipped entirely when no presenter is set, so the list stays empty.
        if (rolePresenter != null) {
            rolePresenter.queryAllRoles();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks up the item through the list view rather than the roles array, so the position
        // matches the filtered adapter; non-Role items are ignored.
        Object object = roleListView.getItemAtPosition(position);
        if (object instanceof Role) {
            RolePermissionActivity.start(this, (Role) object);
        }
    }

    @Override
    public void setRoles(Role[] roles) {
        // Builds a new list and adapter on every call and keeps the incoming role order; an empty
        // array yields an empty list.
        List<Role> roleList = new ArrayList<>();
        // 过滤掉固定 UUID 的角色
        for (Role roleTemp : roles) {
            if (!"10A2AC84-F430-11E6-A00D-33E1647AF413".equals(roleTemp.roleUUID)) {
                roleList.add(roleTemp);
            }
        }

        RoleAdapter adapter = new RoleAdapter(this, roleList);
        roleListView.setAdapter(adapter);
    }

    @Override
    public void setFlag(Boolean flag) {

    }

    @Override
    protected void setListener() {
        super.setListener();
        roleListView.setOnItemClickListener(this);
    }

}
