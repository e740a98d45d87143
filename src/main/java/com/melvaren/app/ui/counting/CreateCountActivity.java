/*
 * Activity with nothing of its own beyond BaseActivity; its page id is null.
 */
package com.melvaren.app.ui.counting;

import com.melvaren.app.base.BaseActivity;

public class CreateCountActivity extends BaseActivity {

    protected String getPageId() {
        return null;
    }

}
