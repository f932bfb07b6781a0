package de.rennotia.android.sdk;

import java.io.Serializable;

/**
 * One choice of a single or multiple select property. Id 0 means "no choice". Options are equal
 * when their ids are, so a probe holding only an id finds the chosen option.
 */
public class PropertyOption implements Serializable {

    int id;
    String label;
    boolean addon;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    /**
     * When true, choosing this option shows a free-text field whose text is sent with it.
     */
    public boolean hasAddon() {
        return addon;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PropertyOption && ((PropertyOption) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
