/*
 * Visitor profile with read-only identity, contact and birth fields, plus the list of centres
 * linked to the visitor. Every centre method goes through the lazy getter, so it always walks a
 * non-null list. getFavoriteVisitorCenters filters that list by the favourite flag into a new
 * list, and isFavoriteCenter scans the filtered list for one pc code.
 */
package com.pritalia.datas.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The visitor as the visitor API returns it. Birth month is 1-12.
 */
public class User {

    private String id;
    private String visitorId;
    private String email;
    private String gender;
    private String firstName;
    private String lastName;
    private Integer birthYear;
    private Integer birthMonth;
    private Integer birthDate;
    private String zipCode;
    private String phone;
    private List<VisitorCenter> visitorCenters;

    public String getId() {
        return id;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Integer getBirthYear() {
        return birthYear;
    }

    public Integer getBirthMonth() {
        return birthMonth;
    }

    public Integer getBirthDate() {
        return birthDate;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Never null: a user loaded without centres gets an empty list.
     */
    public List<VisitorCenter> getVisitorCenters() {
        if (visitorCenters == null) {
            visitorCenters = new ArrayList<>();
        }
        return visitorCenters;
    }

    public void setVisitorCenters(List<VisitorCenter> visitorCenters) {
        this.visitorCenters = visitorCenters;
    }

    /**
     * Builds a fresh list on each call, so changing the result leaves the stored centres
     * untouched; for example, centres A (favourite) and B (not favourite) give [A].
     */
    public List<VisitorCenter> getFavoriteVisitorCenters() {
        final List<VisitorCenter> favorites = new ArrayList<>();
        for (final VisitorCenter center : getVisitorCenters()) {
            if (center.isFavorite()) {
                favorites.add(center);
            }
        }
        return favorites;
    }

    public boolean isFavoriteCenter(String pcCode) {
        for (final VisitorCenter center : getFavoriteVisitorCenters()) {
            // The centre's code is the receiver of equals, so a null argument never matches and
            // the method returns false.
            if (center.getPcCode().equals(pcCode)) {
                return true;
            }
        }
        return false;
    }
}
