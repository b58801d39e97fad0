/*
 * Plain holder for a saved card's id, name and gateway, with getters, setters and no checks; each
 * field stays null until set.
 */
package com.bridenor.android.dao;

/**
 * A saved card (Saved_Cards row): its id, description and payment gateway.
 */
public class CreditCardVO {

    private String id;
    private String name;
    private String gateway;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }
}
