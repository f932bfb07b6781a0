/*
 * Builds and holds the feedback form of one store. fromJson turns the server's JSON into sections
 * of properties with their options, plus rules whose SHOW effects put their target ids into the
 * hidden set. The activity first creates an empty store holding only the id, which stays
 * incomplete until a parsed store replaces it. The overall rating and comment are added as extra
 * properties with negative ids and MAIN keys, and hasOverallSection and hasStandardSection find
 * them by that key.
 */
package de.rennotia.android.sdk;

import android.content.Context;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One store ("Filiale") and its feedback form: texts, switches, the sections in display order, the
 * rules and the ids of the properties still hidden. It is kept in the saved state, so it holds no
 * Context and no views of its own.
 */
public class FeedbackStore implements Serializable {

    /** True when the server returned a usable form for this id. */
    public boolean valid;
    /**
     * Set only as the last step of fromJson, so a store made by the constructor reports isComplete
     * false.
     */
    private boolean complete;

    private String id;
    private String name;
    private String welcomeMessage;
    private String imageUrl;
    private int textColor = Color.BLACK;
    private boolean ratingRequired;
    private boolean commentRequired;
    private boolean emailRequired;
    private boolean attachImageHidden;
    private boolean furtherInfoHidden;
    private final List<FeedbackSection> sections = new ArrayList<FeedbackSection>();
    private final List<OperatorRule> rules = new ArrayList<OperatorRule>();
    private final Set<Integer> hiddenPropertyIds = new HashSet<Integer>();

    /**
     * The Context is not kept; fields stay at their defaults (black text, empty lists, null id)
     * until setId or fromJson fills them.
     */
    public FeedbackStore(Context ctx) {
    }

    /**
     * Reads the form the server sends for one store. Every target of a SHOW effect starts hidden.
     */
    static FeedbackStore fromJson(Context ctx, JSONObject o) throws JSONException {
        FeedbackStore s = new FeedbackStore(ctx);
        // Id is mandatory and getString throws JSONException when it is missing; the opt calls
        // below fall back to false or "" instead.
        s.id = o.getString("Id");
        s.valid = o.optBoolean("Valid");
        s.name = o.optString("Name");
        s.welcomeMessage = o.optString("WelcomeMessage");
        s.imageUrl = o.optString("ImageUrl");
        // An unparsable colour makes Color.parseColor throw IllegalArgumentException rather than
        // JSONException.
        if (o.optString("TextColor").length() > 0)
            s.textColor = Color.parseColor(o.getString("TextColor"));
        s.ratingRequired = o.optBoolean("RatingRequired");
        s.commentRequired = o.optBoolean("CommentRequired");
        s.emailRequired = o.optBoolean("EmailRequired");
        s.attachImageHidden = o.optBoolean("AttachImageHidden");
        s.furtherInfoHidden = o.optBoolean("FurtherInfoHidden");

        JSONArray sections = o.optJSONArray("Sections");
        // A missing Sections array leaves the store with no sections; the null check sits in the
        // loop condition.
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject js = sections.getJSONObject(i);
            FeedbackSection section = new FeedbackSection();
            section.setTitle(js.optString("Title"));
            JSONArray props = js.optJSONArray("Properties");
            for (int j = 0; props != null && j < props.length(); j++) {
                JSONObject jp = props.getJSONObject(j);
                FeedbackProperty p = new FeedbackProperty();
                // Id, Type and Label are mandatory per property; Required and each option's
                // HasAddon default to false when absent.
                p.id = jp.getInt("Id");
                p.type = jp.getString("Type");
                p.label = jp.getString("Label");
                p.required = jp.optBoolean("Required");
                JSONArray opts = jp.optJSONArray("Options");
                for (int k = 0; opts != null && k < opts.length(); k++) {
                    PropertyOption opt = new PropertyOption();
                    opt.id = opts.getJSONObject(k).getInt("Id");
                    opt.label = opts.getJSONObject(k).getString("Label");
                    opt.addon = opts.getJSONObject(k).optBoolean("HasAddon");
                    p.options.add(opt);
                }
                // Parsed properties keep key NONE; only mainProperty assigns the MAIN keys.
                section.getProperties().add(p);
            }
            s.sections.add(section);
        }

        JSONArray rules = o.optJSONArray("Rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject jr = rules.getJSONObject(i);
            OperatorRule rule = new OperatorRule();
            rule.propertyId = jr.getInt("PropertyId");
            // Value and CompareValue become 0 when absent; an unknown Operator name makes valueOf
            // throw IllegalArgumentException.
            rule.value = jr.optInt("Value");
            if (jr.has("Operator"))
                rule.operator = OperatorRule.RuleOperator.valueOf(jr.getString("Operator"));
            rule.compareValue = jr.optInt("CompareValue");
            // Unlike Sections and Rules, Effects is mandatory, so a rule without it throws.
            JSONArray effects = jr.getJSONArray("Effects");
            for (int j = 0; j < effects.length(); j++) {
                RuleEffect effect = new RuleEffect();
                effect.type = RuleEffect.EffectType.valueOf(effects.getJSONObject(j).getString("Type"));
                effect.id = effects.getJSONObject(j).getInt("Id");
                // A rule with SHOW effects on ids 12 and 15 adds 12 and 15 to the hidden set; the
                // same id from several rules is stored once.
                if (effect.type == RuleEffect.EffectType.SHOW)
                    s.hiddenPropertyIds.add(effect.id);
                rule.effects.add(effect);
            }
            s.rules.add(rule);
        }
        // Reached only when nothing above threw, so a returned store is always complete.
        s.complete = true;
        return s;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStoreId() {
        return id;
    }

    /**
     * True once a form was read from the server.
     */
    public boolean isComplete() {
        return complete;
    }

    public boolean hasOverallSection() {
        return hasKey(FeedbackProperty.PropertyKey.MAIN_RATING);
    }

    public boolean hasStandardSection() {
        return hasKey(FeedbackProperty.PropertyKey.MAIN_COMMENT);
    }

    /**
     * Scans every property of every section and stops at the first match; it stays false until a
     * section holding a main property is in sections.
     */
    private boolean hasKey(FeedbackProperty.PropertyKey key) {
        for (FeedbackSection section : sections)
            for (FeedbackProperty p : section.getProperties())
                if (p.getKey() == key)
                    return true;
        return false;
    }

    /**
     * Adds the overall star rating (id -1) to sec; the caller adds sec to the store.
     */
    public static void addOverallSection(FeedbackStore s, FeedbackSection sec, Context ctx) {
        // The rating is required exactly when the store's RatingRequired flag was set.
        sec.getProperties().add(mainProperty(-1, FeedbackProperty.PropertyKey.MAIN_RATING, "5_stars",
                ctx.getString(R.string.hy__main_overall_rating_label), s.isRatingRequired()));
    }

    /**
     * Adds the overall comment (id -2) to sec; the caller adds sec to the store.
     */
    public static void addStandardSection(FeedbackStore s, FeedbackSection sec, Context ctx) {
        // The comment is required exactly when the store's CommentRequired flag was set.
        sec.getProperties().add(mainProperty(-2, FeedbackProperty.PropertyKey.MAIN_COMMENT, "multiline_textfield",
                ctx.getString(R.string.hy__main_comment_label), s.isCommentRequired()));
    }

    private static FeedbackProperty mainProperty(int id, FeedbackProperty.PropertyKey key, String type,
            String label, boolean required) {
        FeedbackProperty p = new FeedbackProperty();
        p.id = id;
        p.key = key;
        p.type = type;
        p.label = label;
        p.required = required;
        return p;
    }

    public List<FeedbackSection> getSections() {
        return sections;
    }

    public List<OperatorRule> getRules() {
        return rules;
    }

    public Set<Integer> getHiddenPropertyIds() {
        return hiddenPropertyIds;
    }

    public String getName() {
        return name;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getTextColor() {
        return textColor;
    }

    public boolean isRatingRequired() {
        return ratingRequired;
    }

    public boolean isCommentRequired() {
        return commentRequired;
    }

    public boolean isEmailRequired() {
        return emailRequired;
    }

    public boolean isAttachImageHidden() {
        return attachImageHidden;
    }

    public boolean isFurtherInfoHidden() {
        return furtherInfoHidden;
    }
}
