/*
 * Three genders, each carrying a fixed display label that getLabel returns.
 */
package com.pritalia.datas.bean;

public enum GenderEnum {
    MALE("Male"),
    FEMALE("Female"),
    OTHER("Other");

    private final String label;

    GenderEnum(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
