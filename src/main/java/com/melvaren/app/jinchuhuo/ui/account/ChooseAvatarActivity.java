/*
 * Grid screen for picking one of five built-in avatars and returning its URL to the caller.
 * onCreate builds the URL list first, because initData searches it for the caller's current avatar
 * to set selectedIndex before the adapter is attached. Tapping a cell puts the matching URL into
 * the extra.avatarUrl extra of the starting intent and finishes with RESULT_OK.
 */
package com.melvaren.app.jinchuhuo.ui.account;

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
 * 选择头像
 */
public class ChooseAvatarActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private GridView avatarGv;
    List<String> avatarUrls;
    /**
     * Position of the caller's current avatar in avatarUrls. It stays -1 when that avatar is
     * missing, empty or not one of the five.
     */
    int selectedIndex = -1;

    /**
     * 启动此界面的统一方式
     *
     * @param activity  .
     * @param reqCode   .
     * @param avatarUrl .
     */
    public static void start(Activity activity, int reqCode, String avatarUrl) {
        // The result arrives in the caller's onActivityResult under reqCode.
        Intent intent = new Intent(activity, ChooseAvatarActivity.class);
        intent.putExtra("extra.avatarUrl", avatarUrl);
        activity.startActivityForResult(intent, reqCode);
    }

    @Override
    protected String getPageName() {
        return "ChooseAvatarActivity";
    }

    @Override
    protected void initViews() {
        super.initViews();
        avatarGv = (GridView) findViewById(R.id.activity_choose_head_pic_gv);
    }

    @Override
    protected void initData() {
        super.initData();
        titleTv.setText("请选择头像");

        String avatarUrl = getIntent().getStringExtra("extra.avatarUrl");
        if (!TextUtils.isEmpty(avatarUrl)) {
            for (int i = 0; i < avatarUrls.size(); i++) {
                String url = avatarUrls.get(i);
                if (avatarUrl.equals(url)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        AvatarAdapter adapter = new AvatarAdapter(this);
        avatarGv.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        super.initListener();
        avatarGv.setOnItemClickListener(this);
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
        initListener();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.activity_choose_head_pic_gv:
                // The grid position is used directly as the list index.
                String avatarUrl = avatarUrls.get(position);
                // The starting intent is reused as result data, so it still carries the old avatar
                // until this line overwrites it.
                Intent data = getIntent();
                data.putExtra("extra.avatarUrl", avatarUrl);
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                break;
        }
    }
}
