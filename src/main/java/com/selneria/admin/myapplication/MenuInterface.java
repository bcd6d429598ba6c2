package com.selneria.admin.myapplication;

/**
 * Implemented by the host of the menu fragments; a tapped category is handed on by name.
 */
public interface MenuInterface {
    void onCategorySelected(String category);
}
