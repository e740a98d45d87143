/*
 * BOM view contract: a Bom list, a BOM error string, and a save outcome as a flag plus a message.
 */
package com.melvaren.app.callback.warehouse;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Bom;

import java.util.List;

/**
 * BOM信息界面
 */

public interface BomView extends BaseView{

    void showBoms(List<Bom> boms);

    void showBomError(String error);

    void onSaveResult(boolean success, String message);
}
