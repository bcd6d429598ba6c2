/*
 * Holds one cart line pairing a menu item with a count and a value, read and replaced through
 * plain accessors with no range checks.
 */
package com.selneria.admin.myapplication.models;

public class CartItem {
    private MenuItem menuItem;
    private int count;
    private float value;
    public CartItem(){}

    /**
     * The value argument is an int that widens to float when stored, so a fractional amount can
     * only be given later through setValue.
     */
    public CartItem (MenuItem menuItem,int count, int value){
        this.menuItem=menuItem;
        this.count=count;
        this.value=value;
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public int getCount() {
        return count;
    }

    public float getValue() {
        return value;
    }

    public void setMenuItem(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
