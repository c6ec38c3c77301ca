package com.pritalia.datas.bean;

public class CenterInfo {

    private String pcCode;
    private String name;
    private String address;

    public CenterInfo(String pcCode, String name, String address) {
        this.pcCode = pcCode;
        this.name = name;
        this.address = address;
    }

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
