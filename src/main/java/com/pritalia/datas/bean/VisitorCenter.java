/*
 * A visitor's link to one centre by pc code, flagged as favourite or not.
 */
package com.pritalia.datas.bean;

public class VisitorCenter {

    private String pcCode;
    private boolean favorite;

    public String getPcCode() {
        return pcCode;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
