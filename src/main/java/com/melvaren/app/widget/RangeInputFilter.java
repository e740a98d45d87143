package com.melvaren.app.widget;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Description: numbers input-filter within a range.
 */
public class RangeInputFilter implements InputFilter {

    private int min;
    private int max;

    /**
     * constructor
     *
     * @param min minimum value
     * @param max maximum value
     */
    public RangeInputFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * True when c lies between a and b inclusive, in either order. For example, (10, 1, 5) is
     * true.
     */
    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

    /**
     * Accepts the edit only if the text that would result from it parses as an int
     * inside the range. For example, with a range of 1 to 100, "9" then "9" gives 99, which is
     * kept, while a third "9" would make 999, which is dropped. The cursor position and replaced
     * span are taken into account.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
            if (isInRange(min, max, input)) {
                return null;
            }
        } catch (NumberFormatException nfe) {
            // not a number, reject the input
        }
        // Returning an empty string drops the typed characters. This also applies to non-numeric
        // input and values that overflow an int.
        return "";
    }
}
