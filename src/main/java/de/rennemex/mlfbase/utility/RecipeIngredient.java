package de.rennemex.mlfbase.utility;

/**
 * One entry for the shopping list. The unit stays null when there is none, so the list shows no
 * unit.
 */
public class RecipeIngredient {
    public int quantity;
    public String title;
    public String unit;
    public String articleGuid;
}
