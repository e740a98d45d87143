/*
 * Lists the stored-card transactions of one customer, whose UUID arrives in the intent. initWidget
 * sets up the list and asks cardManifestPresenter for that customer's manifests. The result comes
 * back through showCards, which either closes the screen when there are no entries or sorts them
 * with CardManifestTimestampComparator and shows them. Tapping an entry opens
 * CardManifestDetailActivity with that manifest.
 */
package com.melvaren.app.ui.storedcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;
import com.melvaren.app.adapter.CardManifestAdapter;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.comparator.CardManifestTimestampComparator;
import com.melvaren.app.presenter.storagecard.ICardManifestPresenter;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.view.card.CardManifestView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.CardManifest;

import java.util.Collections;
import java.util.List;

/**
 * 交易明细
 *
 */
public class CardManifestListActivity extends BaseActivity implements CardManifestAdapter.OnManifestClickListener,
        CardManifestView {
    //单个客户交易流水列表
    private RecyclerView manifestRv;
    private CardManifestTimestampComparator manifestComparator;
    protected ICardManifestPresenter cardManifestPresenter;

    public static void start(Context context, String UUID) {
        Intent intent = new Intent(context, CardManifestListActivity.class);
        // The key spelling "customerUUid" must match the one read in initWidget.
        intent.putExtra("customerUUid", UUID);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.layout.activity_card_manifest_list);
        this.findWidget();
        this.initWidget();
        this.setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        manifestRv = (RecyclerView) findViewById(R2.id.card_manifest_one_list_rv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        mTitleTv.setText("交易明细");

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        manifestRv.setLayoutManager(layoutManager);
        float margin = getResources().getDimension(R2.dimen.activity_horizontal_margin);
        HorizontalDividerItemDecoration itemDecoration = new HorizontalDividerItemDecoration.Builder(mContext)
                .drawable(R2.drawable.divider_horizontal_shape).margin((int) margin, 0).build();
        manifestRv.addItemDecoration(itemDecoration);

        // The comparator is created before the query starts, so it already exists when showCards
        // runs.
        manifestComparator = new CardManifestTimestampComparator();

        String customUUID = getIntent().getStringExtra("customerUUid");
        // With a missing or empty UUID, no query is made. The list stays empty, and the screen
        // stays open with no toast.
        if (!TextUtils.isEmpty(customUUID)) {
            cardManifestPresenter.queryCardManifest(customUUID);
        }
    }


    /**
     * This adds nothing to the base listeners. Item clicks are wired through the adapter in
     * showCards.
     */
    @Override
    protected void setListener() {
        super.setListener();
    }



    @Override
    public void onManifestClick(CardManifest manifest, int position) {
        // The whole manifest is handed over, so the detail screen does not need to query it again.
        CardManifestDetailActivity.start(mContext, manifest);
    }

    @Override
    public void showCards(List<CardManifest> cardList) {
        // An empty result shows a toast and closes the screen, returning the user to the balance
        // list.
        if (cardList.isEmpty()) {
            ToastUtils.showShortToast(mContext, "没有明细信息");
            finish();
        } else {
            // This sorts the list passed in by the presenter in place, and that same list is then
            // given to the adapter.
            Collections.sort(cardList, manifestComparator);
            //设置客户储值卡流水列表显示
            CardManifestAdapter manifestAdapter = new CardManifestAdapter(mContext, cardList);
            manifestAdapter.setListener(this);
            manifestRv.setAdapter(manifestAdapter);
        }
    }

}
