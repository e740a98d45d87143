/*
 * Shows up to five product photos in a RecyclerView grid, where each entry in one Object list is a
 * remote image name (String), a local File, or the "addDrawable" marker that draws the add-picture
 * tile. The constructor seeds the list from the given names. replacePhoto swaps an entry for a
 * File and may append a new marker tile. A click on any cell reports its layout position through
 * PhotoClickListener. The height used to decode local files is cached in imageHeight, which both
 * the holder's posted callback and binding fill in.
 */
package com.melvaren.app.ui.product.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.resources.base.AppResources;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 商品图片适配器
 */
public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.PhotoHolder> {

    private LayoutInflater inflater;

    private Context context;

    /**
     * Holds String names, File objects and the "addDrawable" marker; onBindViewHolder picks how to
     * draw each entry from its runtime type.
     */
    private List<Object> items;

    private final Drawable addPicDrawable;
    private final Drawable cameraDrawable;

    /**
     * Pixel height used to decode local files. It stays 0 until a photo view has been measured,
     * and after that the first measured value is kept for every cell.
     */
    private int imageHeight;

    private PhotoClickListener photoClickListener;

    public interface PhotoClickListener {
        void onPhotoClick(int position);
    }

    public PhotoGridAdapter(Context context, List<String> photoList) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        addPicDrawable = ContextCompat.getDrawable(this.context, AppResources.DrawableRes2.bt_addpic);
        cameraDrawable = ContextCompat.getDrawable(this.context, AppResources.DrawableRes2.btn_camera_normal);
        items = new ArrayList<>();
        if (photoList != null) {
            for (String photo : photoList) {
                if (!TextUtils.isEmpty(photo)) {
                    items.add(photo);
                }
            }
        }
        // Adds the add-picture tile only when fewer than five names were passed: three names give
        // four entries, while five names give five entries and no tile.
        if (photoList == null || photoList.size() < 5) {
            items.add("addDrawable");
        }
    }

    @Override
    public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(AppResources.LayoutRes.item_photo_product, parent, false);
        return new PhotoHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoHolder  holder, int position) {
        final Object o = items.get(position);
        if (o instanceof String) {
            String imageName = (String) o;
            if (imageName.equalsIgnoreCase("addDrawable")) {
                holder.photoView.setImageDrawable(addPicDrawable);
            } else {
                AvatarUtils.loadImage(context, imageName,
                        holder.photoView, AppResources.DrawableRes2.btn_camera_normal);
            }
        } else if (o instanceof File) {
            File file = (File) o;
            // Falls back to the measured height here in case the holder's posted callback has not
            // run yet.
            if (imageHeight == 0) {
                imageHeight = holder.photoView.getMeasuredHeight();
            }
            Bitmap bitmap = AvatarUtils.decodeBitmap(file.getAbsolutePath(), imageHeight);
            holder.photoView.setImageBitmap(bitmap);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void replacePhoto(int position, File file) {
        items.set(position, file);
        notifyItemChanged(position);
        // When the replaced cell was the last one and not the fifth slot (index 4), a fresh add
        // tile is appended. The grid therefore grows by one per filled slot until it holds five
        // entries.
        if (position == items.size() - 1 && position != 4) {
            items.add("addDrawable");
            notifyItemInserted(position + 1);
        }
    }

    public void setPhotoClickListener(PhotoClickListener listener) {
        this.photoClickListener = listener;
    }

    class PhotoHolder extends RecyclerView.ViewHolder {

        RoundedImageView photoView;

        public PhotoHolder(final View itemView) {
            super(itemView);
            photoView = (RoundedImageView) itemView.findViewById(AppResources.IdRes2.photo_product_iv);
            // Posting defers the height read until after layout, when getHeight returns the
            // laid-out size rather than 0.
            photoView.post(new Runnable() {
                @Override
                public void run() {
                    if (imageHeight == 0) {
                        imageHeight = photoView.getHeight();
                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (photoClickListener != null) {
                        // getLayoutPosition gives the cell's position as currently laid out, which
                        // matches the index replacePhoto expects.
                        photoClickListener.onPhotoClick(getLayoutPosition());
                    }
                }
            });
        }
    }
}
