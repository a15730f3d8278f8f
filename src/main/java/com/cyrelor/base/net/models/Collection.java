/*
 * A Collection built from json holds its sections directly; the Category constructor derives them
 * instead.
 */
package com.cyrelor.base.net.models;

import java.util.LinkedList;

/**
 * A browsable list of sections (store rows, search results, My Books).
 */
public class Collection extends ItemBundle {

    public Collection() {
    }

    /** A category as a collection: its objects as sections if they are all categories, else the category itself. */
    public Collection(Category category) {
        // Copies only the name and cover fields; skus, description and the rest stay at their
        // defaults.
        id = category.id;
        type = category.type;
        name = category.name;
        fullName = category.fullName;
        subName = category.subName;
        cover = category.cover;
        sections = new LinkedList<>();
        for (Item item : category.objects) {
            if (item instanceof Category) {
                sections.add((Category) item);
            }
        }
        // category.objects must be non-null. For objects [A, B] the sections are A and B; for [A,
        // work] the category itself becomes the one section; an empty list leaves no sections.
        if (sections.size() < category.objects.size()) {
            sections.clear();
            sections.add(category);
        }
    }
}
