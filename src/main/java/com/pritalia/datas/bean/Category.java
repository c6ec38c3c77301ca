package com.pritalia.datas.bean;

import java.util.List;

/**
 * A group of services shown under one header; children holds Service beans.
 */
public class Category {

    private String name;
    private String genericName;
    private List<Object> children;

    public Category(String name, String genericName, List<Object> children) {
        this.name = name;
        this.genericName = genericName;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public String getGenericName() {
        return genericName;
    }

    public List<Object> getChildren() {
        return children;
    }
}
