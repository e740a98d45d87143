package com.melvaren.app.callback.returns;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Manifest;

import java.util.List;

/**
 * 销轻退列表界面
 */
public interface ReturnListView extends BaseView{

    /**
     * 显示退货列表
     * @param returnManifests 退货列表
     */
    void showReturnList(List<Manifest> returnManifests);
}
