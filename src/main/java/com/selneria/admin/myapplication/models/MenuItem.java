package com.selneria.admin.myapplication.models;

public class MenuItem {
    private String id;
    private String name;
    private float price;
    private boolean veg;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }

    public boolean isVeg() {
        return veg;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setVeg(boolean veg) {
        this.veg = veg;
    }
}
