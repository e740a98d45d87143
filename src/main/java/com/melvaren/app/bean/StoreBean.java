package com.melvaren.app.bean;

/**
 * One store (account book) in the store grid of the home page. The trailing "新增小店" entry has
 * no id.
 */
public class StoreBean {

    private String name;
    private int iconResId;
    private String id;
    private boolean enable = true;

    public StoreBean(String name, int iconResId) {
        this.name = name;
        this.iconResId = iconResId;
    }

    public String getName() {
        return name;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
