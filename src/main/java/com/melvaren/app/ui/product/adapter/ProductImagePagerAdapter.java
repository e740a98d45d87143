/*
 * Shows a list of image strings as swipeable ViewPager pages. instantiateItem inflates an
 * ImageView, adds it to the container and returns that same view as the page key, which
 * isViewFromObject and destroyItem rely on. originStyle picks between two page layouts, and only
 * the origin layout forwards taps to the ImageClickListener.
 */
package com.melvaren.app.ui.product.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.ui.res.R2;

import java.util.List;

/**
 * @description: 商品大图
 */

public class ProductImagePagerAdapter extends PagerAdapter {

    private boolean originStyle;

    public interface ImageClickListener {
        void onImageClick();
    }
    private ImageClickListener listener;
    private LayoutInflater inflater;
    private List<String> images;

    public ProductImagePagerAdapter(Context context, List<String> images, boolean originStyle) {
        this.inflater = LayoutInflater.from(context);
        this.images = images;
        this.originStyle = originStyle;
    }

    public void setClickListener(ImageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the ImageView returned by instantiateItem, so removing it undoes that addView.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String image = images.get(position);
        ImageView imageView;
        if (originStyle) {
            // Inflating with a null root drops the layout root's layout_ attributes, and the
            // container then applies its default params on addView.
            imageView = (ImageView) inflater.inflate(R2.LayoutRes.item_origin_image_product_detail_view, null);
            // The listener is read when the tap happens, so setClickListener also works for pages
            // created earlier.
            imageView.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onImageClick();
                }
            });
            // Both branches load the image the same way, using the same drawable resource; only
            // the layout and the click handling differ.
            AvatarUtils.loadImage(imageView.getContext(), image, imageView, R2.DrawableRes2.inventory_detail_normal);
        } else {
            imageView = (ImageView) inflater.inflate(R2.LayoutRes.item_big_image_product_detail_view, null);
            AvatarUtils.loadImage(imageView.getContext(), image, imageView, R2.DrawableRes2.inventory_detail_normal);
        }
        container.addView(imageView);
        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
