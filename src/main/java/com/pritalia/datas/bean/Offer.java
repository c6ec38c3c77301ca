/*
 * Read-only view of one store offer, grouping its display texts with the logos that go with the
 * store, the commercial terms and the eligibility terms.
 */
package com.pritalia.datas.bean;

public class Offer {

    /**
     * There is no constructor or setter, so every field stays null unless filled by reflection.
     */
    private String id;
    private String storeName;
    private String logo;
    private String validity;
    private String sticker;
    private String teaser;
    private String content;
    private String commercial;
    private String commercialLogo;
    private String eligibility;
    private String eligibilityLogo;

    public String getId() {
        return id;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getLogo() {
        return logo;
    }

    public String getValidity() {
        return validity;
    }

    public String getSticker() {
        return sticker;
    }

    public String getTeaser() {
        return teaser;
    }

    public String getContent() {
        return content;
    }

    public String getCommercial() {
        return commercial;
    }

    public String getCommercialLogo() {
        return commercialLogo;
    }

    public String getEligibility() {
        return eligibility;
    }

    public String getEligibilityLogo() {
        return eligibilityLogo;
    }
}
