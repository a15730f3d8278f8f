/*
 * Sections are full categories, each with its own objects and layout.
 */
package com.cyrelor.base.net.models;

import java.util.LinkedList;

/**
 * An item made of sections (a bundle of works, a collection of categories).
 */
public class ItemBundle extends Item {
    public LinkedList<Category> sections;
}
