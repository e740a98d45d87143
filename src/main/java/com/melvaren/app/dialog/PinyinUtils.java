package com.melvaren.app.dialog;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 功能描述: 汉字转拼音(小写, 不带声调), 用于搜索和按首字母排序; 非汉字原样保留.
 */
public class PinyinUtils {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * 一个字的拼音, 例如 '张' 为 "zhang", 'a' 为 "a".
     */
    public static String getCharPinyin(char c) {
        try {
            String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            if (pinyins != null && pinyins.length > 0) {
                return pinyins[0];
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // 格式固定, 不会发生
        }
        return String.valueOf(c);
    }

    /**
     * 全拼, 例如 "张三" 为 "zhangsan".
     */
    public static String getPinyin(String text) {
        StringBuilder builder = new StringBuilder();
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                builder.append(getCharPinyin(text.charAt(i)));
            }
        }
        return builder.toString();
    }

    public static String toPinyin(String text) {
        return getPinyin(text);
    }

    /**
     * 每个字拼音的首字母, 例如 "张三" 为 "zs".
     */
    public static String getPinyinInitials(String text) {
        StringBuilder builder = new StringBuilder();
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                builder.append(getCharPinyin(text.charAt(i)).charAt(0));
            }
        }
        return builder.toString();
    }

    /**
     * 第一个字拼音的首字母, 空文字为 '#'.
     */
    public static char getInitial(String text, boolean lowerCase) {
        if (text == null || text.isEmpty()) {
            return '#';
        }
        char initial = getCharPinyin(text.charAt(0)).charAt(0);
        return lowerCase ? Character.toLowerCase(initial) : Character.toUpperCase(initial);
    }

    public static char getLowerCaseInitial(String text) {
        return getInitial(text, true);
    }
}
