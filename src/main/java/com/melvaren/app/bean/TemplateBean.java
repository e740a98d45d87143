/*
 * A value type whose equality and hash use both the int id and the name.
 */
package com.melvaren.app.bean;

public class TemplateBean {

    public int id;
    public String name;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TemplateBean that = (TemplateBean) o;

        return id == that.id &&
                (name != null ? name.equals(that.name) : that.name == null);
    }

    @Override
    public int hashCode() {
        // For example, id 2 with a name whose hash is h gives 31 * 2 + h, that is 62 + h. A null
        // name adds 0.
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
