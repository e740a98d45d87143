/*
 * Orders contacts by the lowercase pinyin initial of the first character of their name, putting
 * letter initials ahead of other characters and negating the result for descending order; compare
 * casts to Contacts and delegates to compareName.
 */
package com.melvaren.app.comparator;

import android.text.TextUtils;

import com.melvaren.app.dialog.PinyinUtils;
import com.melvaren.lib.modcore.model.Contacts;

import java.util.Comparator;

/**
 * 功能描述: 联系人排序
 */
public class ContactsNameComparator implements Comparator {
    private boolean ascending;

    public ContactsNameComparator(boolean ascending) {
        this.ascending = ascending;
    }

    public int compareName(Contacts c1, Contacts c2) {
        // The default -1 stands when the first name is empty but the second is not, and when the
        // first initial is a letter but the second is not.
        int compare = -1;
        if (!TextUtils.isEmpty(c1.getName())) {
            if (TextUtils.isEmpty(c2.getName())) {
                compare = 1;
            } else {
                char l = c1.getName().charAt(0);
                char r = c2.getName().charAt(0);
                // Only the first character is converted, so two names whose pinyin starts with the
                // same letter compare as 0.
                char pl = PinyinUtils.getCharPinyin(l).toLowerCase().charAt(0);
                char pr = PinyinUtils.getCharPinyin(r).toLowerCase().charAt(0);
                // 拼音首字母为字母的排在前面
                if ((pl >= 'a' && pl <= 'z')) {
                    if ((pr >= 'a' && pr <= 'z')) {
                        // The character difference ranks initials alphabetically, e.g. 'b' minus
                        // 'd' gives -2.
                        compare = pl - pr;
                    }
                } else {
                    if ((pr >= 'a' && pr <= 'z')) {
                        compare = 1;
                    } else {
                        compare = 0;
                    }
                }
            }
        } else if (TextUtils.isEmpty(c2.getName())) {
            compare = 0;
        }
        if (!ascending) {
            compare = -compare;
        }
        return compare;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareName((Contacts) lhs, (Contacts) rhs);
    }
}
