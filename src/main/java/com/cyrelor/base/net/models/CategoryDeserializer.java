/*
 * Registered for Category, it reads the category's own fields with a plain Gson, then rebuilds its
 * objects one by one through the context, so nested categories pass through it again.
 */
package com.cyrelor.base.net.models;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Reads a Category and builds each of its objects as the class its "type" names (work, series, video,
 * bundle, link, category/collection); other types stay plain Items.
 */
public class CategoryDeserializer implements JsonDeserializer<Category> {
    /**
     * A Gson without this adapter; using the context for Category here would call this
     * deserializer again without end.
     */
    private static final Gson plain = new Gson();

    @Override
    public Category deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        Category category = plain.fromJson(object, Category.class);
        // Without an "objects" array, the list left by the plain pass is kept.
        if (object.has("objects") && object.get("objects").isJsonArray()) {
            category.objects = new ArrayList<>();
            for (JsonElement element : object.getAsJsonArray("objects")) {
                JsonElement type = element.getAsJsonObject().get("type");
                // An element with no "type" is read as a plain Item; for example,
                // {"type":"series"} becomes a Series.
                category.objects.add((Item) context.deserialize(element, classOf(type == null ? "" : type.getAsString())));
            }
        }
        return category;
    }

    private static Class<? extends Item> classOf(String type) {
        switch (type) {
            case "work":
                return Work.class;
            case "series":
                return Series.class;
            case "video":
                return Video.class;
            case "bundle":
                return ItemBundle.class;
            case "link":
                return Link.class;
            case "category":
            // Both names give a Category, whose own objects are typed the same way.
            case "collection":
                return Category.class;
            default:
                return Item.class;
        }
    }
}
