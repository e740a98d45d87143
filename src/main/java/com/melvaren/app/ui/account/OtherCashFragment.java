/*
 * Shows a grid of accounts, five per row, and reports a tapped account to an
 * OnAccountSelectedListener. The icon list, the account list and the name of an account to
 * preselect come in through the arguments. Cell size depends on the RecyclerView's measured size,
 * so the adapter is only created on the first global layout, which then preselects the named
 * account through selectAccount. selectAccount does nothing before that point, and it keeps
 * selectedIndex in step with the adapter so the old position can be passed along.
 */
package com.melvaren.app.ui.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.module.base.R;
import com.melvaren.app.ui.account.adapter.CashTypeAdapter;
import com.melvaren.lib.modcore.model.Account;

import java.util.ArrayList;

/**
 * 类型选择 更多RadioButton FrameLayout中的内容
 */

public class OtherCashFragment extends BaseFragment implements CashTypeAdapter.CashTypeClickListener {

    /**
     * Position of the selected account in accounts, or -1 for none; reset to -1 in onDateClick.
     */
    private int selectedIndex;
    private View rootView;
    private RecyclerView recyclerView;
    private ArrayList<Integer> defaultIcons;
    private ArrayList<Account> accounts;
    private CashTypeAdapter adapter;

    private OnAccountSelectedListener listener;

    public static OtherCashFragment newInstance(ArrayList<Integer> defaultIcons, ArrayList<Account> accounts, String chooseTypeName){

        OtherCashFragment fragment = new OtherCashFragment();
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("defaultIcon", defaultIcons);
        bundle.putParcelableArrayList("typeAccount", accounts);
        bundle.putString("chooseTypeName",chooseTypeName);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onTimeClick must run first: it finds the RecyclerView that onDateClick configures.
        onTimeClick();
        onDateClick();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_other_cash, null);
        return rootView;
    }

    private void onTimeClick(){
        recyclerView = (RecyclerView) rootView.findViewById(R.id.type_other_cash_rv);
    }

    //通过传过来的typeAccount, CashTypeAdapter中add所有 type_defaultIcon小图标
    private void onDateClick(){
        selectedIndex = -1;
        Bundle arguments = getArguments();
        this.defaultIcons = arguments.getIntegerArrayList("defaultIcon");
        this.accounts = arguments.getParcelableArrayList("typeAccount");
        final String chooseTypeName = arguments.getString("chooseTypeName");


        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Adapter creation waits for layout because width and height read 0 before the view is
        // measured.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int width = recyclerView.getWidth();
                int height = recyclerView.getHeight();

                // Removed first so this body runs once; otherwise later layout passes would each
                // build a new adapter.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Cells take a fifth of the width and half of the height; for example, a 1000 by
                // 400 grid gives 200 by 200 cells.
                adapter = new CashTypeAdapter(defaultIcons, accounts, width/5, height/2);
                adapter.setOnCashTypeClickListener(OtherCashFragment.this);
                recyclerView.setAdapter(adapter);

                // Now that adapter is set, selectAccount can apply the name passed to newInstance.
                selectAccount(chooseTypeName);
            }
        });
    }

    public void setListener(OnAccountSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCashTypeClick(Account account) {
        if(listener != null){
            listener.onAccountSelected(account);
        }
    }

    //按账户名选中对应的账户
    public void selectAccount(String accountName){
        // Before the first layout adapter is null, so the call is dropped.
        if(adapter != null){

            int newIndex = -1;
            // Case-insensitive match on non-empty names. There is no break, so the last match
            // wins: names A, B, a with "a" give index 2. No match or a null name leaves -1.
            for(int i=0; i<accounts.size();i++){
                if(!TextUtils.isEmpty(accounts.get(i).getAccountName())
                        && accounts.get(i).getAccountName().equalsIgnoreCase(accountName)){
                    newIndex = i;
                }
            }

            //已经选中的跟新选择的不相等，就notify已经选中的改为未选中，new选中position
            if(selectedIndex != newIndex){
                if(selectedIndex == -1){
                    adapter.selectPosition(newIndex, new int[]{newIndex});//notify 默认选定
                } else{
                    adapter.selectPosition(newIndex, selectedIndex, newIndex);//notify 旧的去掉，新的设置选中
                }
                selectedIndex = newIndex;
            }

        }
    }

    /**
     * OtherCashFragment 回调接口
     */
    public interface OnAccountSelectedListener {
        void onAccountSelected(Account account);
    }
}
