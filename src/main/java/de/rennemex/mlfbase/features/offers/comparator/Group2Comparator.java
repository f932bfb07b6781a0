package de.rennemex.mlfbase.features.offers.comparator;

import de.rennemex.mlfbase.features.offers.OffersDataModel;

import java.util.Comparator;

/**
 * Sortiert Angebote aufsteigend nach der Sortierstufe von Gruppe 2. Bei gleicher Stufe entscheidet
 * der Name von Gruppe 2, damit gleiche Untergruppen zusammen bleiben (der Adapter macht aus jeder
 * Folge gleicher Untergruppen eine Section).
 */
public class Group2Comparator implements Comparator<OffersDataModel> {
    @Override
    public int compare(OffersDataModel lhs, OffersDataModel rhs) {
        int ret = Integer.compare(lhs.sortLvl2, rhs.sortLvl2);
        if (ret == 0 && lhs.sectionTwo != null && rhs.sectionTwo != null) {
            ret = lhs.sectionTwo.compareTo(rhs.sectionTwo);
        }
        return ret;
    }
}
