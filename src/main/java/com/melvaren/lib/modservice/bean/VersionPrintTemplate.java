package com.melvaren.lib.modservice.bean;

import java.util.ArrayList;

/**
 * 打印模板 版本号
 */
public class VersionPrintTemplate {

    /**
     * 账本ID
     * 类型：可变
     */
    public String bookId = "";

    /**
     * Logo当前版本
     * 类型：可变
     */
    public int logoVersion = -1;

    /**
     * 当前版本
     * 类型：可变
     */
    public int version = -1;

    /**
     * logo
     * 类型：可变
     */
    public String logoBase64 = "";

    /**
     * 打印模板
     */
    public ArrayList<PrintTemplate> printTemplates = new ArrayList<>();
}
