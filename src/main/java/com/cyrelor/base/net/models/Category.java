/*
 * Gson fills it through CategoryDeserializer, so objects hold Work, Series and other subclasses,
 * not only Items.
 */
package com.cyrelor.base.net.models;

import java.util.List;

/**
 * A named list of items with its layout; as a section of a collection, one block of rows of the store.
 * Its objects are built by CategoryDeserializer as the subclass their type names.
 */
public class Category extends Item {
    public List<Item> objects;
    public Layout layout;
}
