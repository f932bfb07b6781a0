package de.rennotia.android.sdk;

import java.io.Serializable;

/**
 * What a rule does to the property with the given id while the rule holds: SHOW reveals it,
 * REQUIRED makes it required.
 */
public class RuleEffect implements Serializable {

    public enum EffectType { SHOW, REQUIRED }

    EffectType type;
    int id;

    public EffectType getType() {
        return type;
    }

    public int getId() {
        return id;
    }
}
