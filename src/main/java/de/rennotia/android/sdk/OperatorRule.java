package de.rennotia.android.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A rule on the answer of one property. For select properties it holds when the option with id
 * value is chosen; for star properties when the rating compares to compareValue by the operator.
 */
public class OperatorRule implements Serializable {

    public enum RuleOperator { EQUAL, SMALLER, BIGGER }

    int propertyId;
    int value;
    RuleOperator operator;
    int compareValue;
    final List<RuleEffect> effects = new ArrayList<RuleEffect>();

    public int getPropertyId() {
        return propertyId;
    }

    public int getValue() {
        return value;
    }

    public RuleOperator getOperator() {
        return operator;
    }

    public int getCompareValue() {
        return compareValue;
    }

    public List<RuleEffect> getEffects() {
        return effects;
    }
}
