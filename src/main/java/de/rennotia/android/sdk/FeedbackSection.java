package de.rennotia.android.sdk;

import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of properties. The store's own sections are DYNAMIC; the SDK adds one MAIN
 * section with the overall rating and comment.
 */
public class FeedbackSection implements Serializable {

    public enum SectionType { MAIN, DYNAMIC }

    private String title = "";
    private SectionType type = SectionType.DYNAMIC;
    private final List<FeedbackProperty> properties = new ArrayList<FeedbackProperty>();
    private transient View view;
    private boolean hidden;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public SectionType getType() {
        return type;
    }

    public void setType(SectionType type) {
        this.type = type;
    }

    public void setView(View view) {
        this.view = view;
    }

    public List<FeedbackProperty> getProperties() {
        return properties;
    }

    /**
     * True collapses the section, false reveals it.
     */
    public void setHidden(boolean hidden, boolean animate) {
        this.hidden = hidden;
        FeedbackProperty.applyVisibility(view, hidden, animate);
    }

    /**
     * With fromView the view's visibility answers, otherwise the flag.
     */
    public boolean isHidden(boolean fromView) {
        return fromView && view != null ? view.getVisibility() != View.VISIBLE : hidden;
    }
}
