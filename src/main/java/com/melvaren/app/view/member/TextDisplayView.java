/*
 * View contract that shows a text, either alone or with a boolean flag.
 */
package com.melvaren.app.view.member;

import com.melvaren.app.callback.BaseView;

public interface TextDisplayView extends BaseView {

    void showText(String name);

    void showTextAndFlag(String text, boolean flag);

}
