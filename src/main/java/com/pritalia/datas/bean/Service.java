/*
 * Immutable description of one service: an identifier and name, one visual for its on state and
 * one for its off state, and a flag read through isFid.
 */
package com.pritalia.datas.bean;

public class Service {

    private String id;
    private String name;
    private String visualOn;
    private String visualOff;
    /**
     * The getter is named isFid, so bean-style readers see this as a property called fid.
     */
    private boolean isFid;

    public Service(String id, String name, String visualOn, String visualOff, boolean isFid) {
        this.id = id;
        this.name = name;
        this.visualOn = visualOn;
        this.visualOff = visualOff;
        this.isFid = isFid;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVisualOn() {
        return visualOn;
    }

    public String getVisualOff() {
        return visualOff;
    }

    public boolean isFid() {
        return isFid;
    }
}
