package com.melvaren.app.base;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher的空实现, 使用时只重写需要的回调(多为afterTextChanged)
 */
public class SimpleTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
