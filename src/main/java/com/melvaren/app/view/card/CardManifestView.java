/*
 * View contract that receives the list of card manifests to display.
 */
package com.melvaren.app.view.card;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.CardManifest;

import java.util.List;

public interface CardManifestView extends BaseView {

    void showCards(List<CardManifest> creditCards);

}
