package de.rennemex.mlfbase.features.offers;

/**
 * Ein Angebot, wie OffersListAdapter es aus den Moduldaten liest
 */
public class OffersDataModel {
    public String sectionOne;
    public String sectionTwo;
    public String imgGuid;
    public String imageUrl;
    public String hersteller;
    public String bigTitle;
    public String subTitle;
    public String subTitle2;
    public String price;
    public String validFrom;
    public String validUntil;
    public String theme;
    public String articleGuid;
    // int, not Integer: the adapter compares sortLvl1 with == against a level
    public int sortLvl1;
    public int sortLvl2;
    public boolean showSection;
}
