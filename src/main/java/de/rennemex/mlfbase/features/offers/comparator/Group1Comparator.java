package de.rennemex.mlfbase.features.offers.comparator;

import de.rennemex.mlfbase.features.offers.OffersDataModel;

import java.util.Comparator;

/**
 * Sortiert Angebote aufsteigend nach der Sortierstufe von Gruppe 1
 */
public class Group1Comparator implements Comparator<OffersDataModel> {
    @Override
    public int compare(OffersDataModel lhs, OffersDataModel rhs) {
        return Integer.compare(lhs.sortLvl1, rhs.sortLvl1);
    }
}
