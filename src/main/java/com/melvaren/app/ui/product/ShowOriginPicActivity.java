/*
 * Shows a product's or cuisine's images full screen in a swipeable pager. It opens at the image
 * the caller named and marks the current page with a row of dots. A caller launches it through one
 * of the static starters, which put the item uuid and image name into the intent. initWidget reads
 * them and asks the presenter for either a cuisine or a product. The answer comes back through
 * showFormProducts, with cuisines first widened to products. That method collects the non-empty
 * image names and builds the pager adapter, then the dots. Tapping any image closes the screen
 * with a zoom animation.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.presenter.product.IProductPresenter;
import com.melvaren.app.ui.product.adapter.ProductImagePagerAdapter;
import com.melvaren.app.ui.res.R;
import com.melvaren.app.callback.warehouse.ProductFormView;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件描述：  显示大图
 */

public class ShowOriginPicActivity extends BaseActivity implements ProductFormView, ProductImagePagerAdapter
        .ImageClickListener{

    /**
     * Holds one inflated dot view per page, so the child at index i stands for page i.
     */
    private LinearLayout dotLayout;
    private ViewPager viewPager;

    private IProductPresenter presenter;
    private String itemProductUuid;
    private String imageName;

    /**
     * Index of the highlighted page. It is shared by the initial setup and the page-change
     * listener, so the listener knows which dot to dim before lighting the new one.
     */
    private int currentPage;
    /**
     * Number of non-empty image names found, which is both the pager size and the number of dots.
     */
    private int pageCount;

    /**
     * Opens the viewer for a product. The isCuisineType extra is left unset, so initWidget reads
     * its default of false and queries a product.
     */
    public static void start(Activity activity, String itemProductUUID, String imageName) {

        Intent intent = new Intent(activity, ShowOriginPicActivity.class);
        intent.putExtra("extra.itemProductUuid", itemProductUUID);
        intent.putExtra("extra.imageName", imageName);

        activity.startActivity(intent);
        // Sets only the enter animation; the exit animation of 0 keeps the calling screen still.
        // The matching close animation is played in onImageClick.
        activity.overridePendingTransition(R.anim.activity_zoom_open, 0);
    }

    /**
     * Same as start, but also records whether the uuid names a cuisine, which makes initWidget
     * call queryCuisine instead of queryProduct.
     */
    public static void startWithType(Activity activity, String itemProductUUID, String imageName, boolean
            isCuisineType) {

        Intent intent = new Intent(activity, ShowOriginPicActivity.class);
        intent.putExtra("extra.itemProductUuid", itemProductUUID);
        intent.putExtra("extra.imageName", imageName);
        intent.putExtra("extra.isCuisineType", isCuisineType);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.activity_zoom_open, 0);
    }

    @Override
    public void setFavorite(Boolean isFavorite) {

    }

    @Override
    public void setEditable(boolean isEditAble) {

    }

    @Override
    public void onDeleteResult(boolean deleteSuccess, String errorMessage) {

    }

    /**
     * Any tap on a pager image closes the viewer.
     */
    @Override
    public void onImageClick() {

        finish();
        // Must come right after finish so the zoom-close animation replaces the default exit
        // transition.
        overridePendingTransition(0, R.anim.activity_zoom_close);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Hides the status bar so the image gets the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_product_show_origin_pic);
        // findWidget must run before initWidget, because the query result is shown in the pager
        // and dot views it looks up.
        findWidget();
        initWidget();
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        viewPager = (ViewPager) findViewById(R.id.show_origin_pic_vp);
        dotLayout = (LinearLayout) findViewById(R.id.show_origin_pic_dot);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        Intent intent = getIntent();

        itemProductUuid = intent.getStringExtra("extra.itemProductUuid");
        imageName = intent.getStringExtra("extra.imageName");

        boolean isCuisineType = intent.getBooleanExtra("extra.isCuisineType", false);

        if(isCuisineType) {
            presenter.queryCuisine(itemProductUuid);
        } else {
            presenter.queryProduct(itemProductUuid);
        }
    }

    /**
     * Only a result holding exactly one item is shown; an empty or multi-item list leaves the
     * pager and dots untouched.
     */
    @Override
    public void showFormProducts(List<Product> productList) {

        if(productList.size() == 1) {
            Product product = productList.get(0);

            List<String> imgUrlList = new ArrayList<>();

            // The five image slots are checked in order and blanks are skipped, so page positions
            // are compact. For example, with only slots 1 and 3 set, imageName3 becomes page 1.
            if (!TextUtils.isEmpty(product.imageName)) imgUrlList.add(product.imageName);
            if (!TextUtils.isEmpty(product.imageName2)) imgUrlList.add(product.imageName2);
            if (!TextUtils.isEmpty(product.imageName3)) imgUrlList.add(product.imageName3);
            if (!TextUtils.isEmpty(product.imageName4)) imgUrlList.add(product.imageName4);
            if (!TextUtils.isEmpty(product.imageName5)) imgUrlList.add(product.imageName5);

            pageCount = imgUrlList.size();
            // Position of the requested image within the compacted list, matched by exact string
            // equality.
            currentPage = indexOfImage(imgUrlList);

            // The adapter is set only when at least one image exists; setupDots likewise does
            // nothing for zero pages.
            if (!imgUrlList.isEmpty()) {
                ProductImagePagerAdapter adapter = new ProductImagePagerAdapter(this, imgUrlList, true);
                adapter.setClickListener(this);
                viewPager.setAdapter(adapter);
                viewPager.setCurrentItem(currentPage);
            }

            // Runs after currentPage is known, so the correct dot starts highlighted.
            setupDots();
        }
    }

    @Override
    public void showProductUnits(List<ProductUnit> list) {

    }

    @Override
    public void showCuisines(List<Cuisine> cuisineList) {

        // Cuisine objects are added to a Product list, so the rest of the display path is shared
        // with products.
        List<Product> productList = new ArrayList<>(cuisineList.size());
        productList.addAll(cuisineList);

        showFormProducts(productList);
    }

    private int indexOfImage(List<String> imageList) {

        // indexOf compares with equals and returns the first match.
        return imageList.indexOf(imageName);
    }

    private void setupDots() {
        // With no pages, no dots are built and no page listener is added.
        if (pageCount > 0) {
            // Clearing first keeps a repeated call from appending a second row of dots.
            dotLayout.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(this);
            for (int i = 0; i < pageCount; i++) {
                View dotView = inflater.inflate(R.layout.product_vp_dot, dotLayout, false);
                dotLayout.addView(dotView);
            }
            dotLayout.getChildAt(currentPage).findViewById(R.id.v_dot).setBackgroundResource(R.drawable
                    .shape_circle_gray_deep);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    // Order matters: the old dot is found through currentPage, so currentPage may
                    // only be updated after both dots are repainted. For example, moving from page
                    // 0 to page 2 dims child 0, lights child 2, then stores 2.
                    dotLayout.getChildAt(currentPage).findViewById(R.id.v_dot).setBackgroundResource(R.drawable
                            .shape_circle_gray);
                    dotLayout.getChildAt(position).findViewById(R.id.v_dot).setBackgroundResource(R.drawable
                            .shape_circle_gray_deep);
                    currentPage = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }
}
