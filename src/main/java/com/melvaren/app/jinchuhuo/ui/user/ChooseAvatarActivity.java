/*
 * Lets the user pick one of five bundled avatars and returns the choice to the caller through the
 * activity result. onCreate builds the fixed list of avatar identifiers before initData runs,
 * because initData matches the caller's current avatar against it to set selectedIndex and then
 * installs the grid adapter. A tap on a grid cell puts that list entry under "extra.avatarUrl" and
 * finishes with RESULT_OK.
 */
package com.melvaren.app.jinchuhuo.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择头像的界面
 */
public class ChooseAvatarActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    List<String> avatarUrls;
    /**
     * Stays -1 when the incoming avatar is empty or matches none of the five entries; otherwise it
     * holds the index of the first equal entry.
     */
    int selectedIndex = -1;

    private GridView avatarGrid;

    @Override
    protected String getPageTitle() {
        return ChooseAvatarActivity.class.getSimpleName();
    }

    /**
     * The current avatar goes out and the chosen one comes back under the same extra key, so
     * callers read "extra.avatarUrl" in onActivityResult for requestCode.
     */
    public static void start(Activity activity, int requestCode, String avatarUrl) {
        Intent intent = new Intent(activity, ChooseAvatarActivity.class);
        intent.putExtra("extra.avatarUrl", avatarUrl);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_avatar);
        avatarUrls = new ArrayList<>();
        avatarUrls.add("file://" + getResources().getResourceEntryName(R.drawable.avatar_1));
        avatarUrls.add("file://" + getResources().getResourceEntryName(R.drawable.avatar_2));
        avatarUrls.add("file://" + getResources().getResourceEntryName(R.drawable.avatar_3));
        avatarUrls.add("file://" + getResources().getResourceEntryName(R.drawable.avatar_4));
        avatarUrls.add("file://" + getResources().getResourceEntryName(R.drawable.avatar_5));
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void initViews() {
        super.initViews();
        avatarGrid = (GridView) findViewById(R.id.activity_choose_head_pic_gv);
    }

    @Override
    protected void initData() {
        super.initData();
        titleTv.setText("请选择头像");
        String avatarUrl = getIntent().getStringExtra("extra.avatarUrl");
        if (!TextUtils.isEmpty(avatarUrl)) {
            for (int i = 0; i < avatarUrls.size(); i++) {
                if (avatarUrl.equals(avatarUrls.get(i))) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        AvatarAdapter avatarAdapter = new AvatarAdapter(this);
        avatarGrid.setAdapter(avatarAdapter);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        avatarGrid.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.activity_choose_head_pic_gv://选择了头像
                // The grid position is used directly as an index into avatarUrls, so the grid must
                // show the entries in list order.
                String avatarUrl = avatarUrls.get(position);//选择了头像
                // Reuses the launching intent, overwriting the avatar that was passed in with the
                // chosen one.
                Intent intent = getIntent();
                intent.putExtra("extra.avatarUrl", avatarUrl);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
