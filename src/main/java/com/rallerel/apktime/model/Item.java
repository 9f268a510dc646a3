package com.rallerel.apktime.model;

import java.io.Serializable;

/**
 * One app of the store catalogue. A missing field reads as an empty string.
 */
public class Item implements Serializable {

    /**
     * Fields stay empty when the XML leaves them out. Serializable lets a list of items travel in
     * an Intent extra.
     */
    private String name = "";

    private String cat = "";

    private String vers = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCat() {
        return cat;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }

    public String getVers() {
        return vers;
    }

    public void setVers(String vers) {
        this.vers = vers;
    }
}
