/*
 * Read-only holder of a centre's pc code, name and address, with no constructor or setters to fill
 * its fields.
 */
package com.pritalia.datas.bean;

public class CenterInfo {

    private String pcCode;
    private String name;
    private String address;

    public String getPcCode() {
        return pcCode;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
