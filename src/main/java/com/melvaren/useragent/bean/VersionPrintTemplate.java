/*
 * Pairs a version number with its list of print templates.
 */
package com.melvaren.useragent.bean;

import java.util.ArrayList;

/**
 * <p>描述：版本打印模板</p>
 */

public class VersionPrintTemplate {
    public int version;
    public ArrayList<PrintTemplate> printTemplates;
}
