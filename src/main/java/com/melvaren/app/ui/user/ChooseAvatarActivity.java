package com.melvaren.app.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.res.common.AppResources;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择头像的activity
 */

public class ChooseAvatarActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * 当前选中的头像位置
     */
    private int selectedIndex = -1;

    /**
     * 当前的显示的所有图片地址
     */
    private List<String> avatarUrls;

    /**
     * 控制头像显示的GirdView
     */
    private GridView avatarGrid;

    /**
     * An Activity is needed because the choice is returned through startActivityForResult to the
     * caller's onActivityResult under requestCode.
     */
    public static void start(Activity context, int requestCode, String currentAvatarUrl) {
        Intent intent = new Intent(context, ChooseAvatarActivity.class);
        intent.putExtra("extra.avatarUrl", currentAvatarUrl);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_choose_avatar);

        // The list is built before initWidget, which matches the incoming string against it, and
        // its order sets the grid order.
        avatarUrls = new ArrayList<>();
        avatarUrls.add("file://" + getResources().getResourceEntryName(AppResources.DrawableRes2.avatar_1));
        avatarUrls.add("file://" + getResources().getResourceEntryName(AppResources.DrawableRes2.avatar_2));
        avatarUrls.add("file://" + getResources().getResourceEntryName(AppResources.DrawableRes2.avatar_3));
        avatarUrls.add("file://" + getResources().getResourceEntryName(AppResources.DrawableRes2.avatar_4));
        avatarUrls.add("file://" + getResources().getResourceEntryName(AppResources.DrawableRes2.avatar_5));

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        avatarGrid = (GridView) findViewById(AppResources.IdRes2.activity_choose_head_pic_gv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("请选择头像");

        // An empty string, or one that matches no entry, leaves selectedIndex at -1, so no cell
        // shows the check icon.
        String url = getIntent().getStringExtra("extra.avatarUrl");

        if (!TextUtils.isEmpty(url)) {
            for (int i = 0; i < avatarUrls.size(); i++) {
                // The match must be the exact string, with the same prefix and entry name, and the
                // first match wins.
                if (url.equals(avatarUrls.get(i))) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        AvatarAdapter adapter = new AvatarAdapter();
        this.avatarGrid.setAdapter(adapter);
    }

    @Override
    protected void setListener() {
        super.setListener();
        avatarGrid.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only the avatar grid has this listener, so the id check always matches here.
        if (parent.getId() == AppResources.IdRes2.activity_choose_head_pic_gv) {
            String avatarUrl = this.avatarUrls.get(position);
            // Reuses the launch intent, so the result carries its other extras too, and the
            // incoming avatar string is overwritten by the chosen one.
            Intent intent = getIntent();
            intent.putExtra("extra.avatarUrl", avatarUrl);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 头像的适配器
     */
    class AvatarAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ChooseAvatarActivity.this.avatarUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return ChooseAvatarActivity.this.avatarUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids because the list is fixed for the screen's lifetime.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AvatarViewHolder holder;
            if (convertView == null) {
                // Views are inflated only when none is recycled, and the holder is kept on the
                // view's tag.
                convertView =
                        View.inflate(ChooseAvatarActivity.this.mContext, AppResources.LayoutRes.item_choose_head_pic_view, null);
                holder = new AvatarViewHolder();
                holder.avatarImage = (ImageView) convertView.findViewById(AppResources.IdRes2.item_choose_head_pic_iv);
                holder.checkIcon = (ImageView) convertView.findViewById(AppResources.IdRes2.item_choose_icon_iv);
                convertView.setTag(holder);
            } else {
                holder = (AvatarViewHolder) convertView.getTag();
            }

            String avatarUrl = ChooseAvatarActivity.this.avatarUrls.get(position);
            holder.avatarImage.setTag(avatarUrl); //设置tag
            if (holder.avatarImage.getTag() != null && holder.avatarImage.getTag().equals(avatarUrl)) {
                // Resolves the stored string back to its drawable id for display.
                int avatarResId = AvatarUtils.getAvatarResId(ChooseAvatarActivity.this.mContext, avatarUrl);
                holder.avatarImage.setImageResource(avatarResId);
                // Visibility is set in both branches because a recycled cell may still show the
                // icon from another position.
                if (position != selectedIndex) {
                    holder.checkIcon.setVisibility(View.GONE);
                } else {
                    holder.checkIcon.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }
    }

    /**
     * 每一个Item的ViewHolder对象
     */
    class AvatarViewHolder {

        ImageView avatarImage;

        ImageView checkIcon;
    }
}
