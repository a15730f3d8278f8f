/*
 * Turns the JSON of one page element into a PageElement tree. parse builds the type-specific spec
 * in a switch, fills the fields every element shares, then recurses into the mask and the
 * children, passing along the same sounds list. Sounds never enter the tree: they go into that
 * list, which the caller owns, so a sound nested anywhere under an element is still collected.
 * Defaults keep missing values harmless: alpha and scale default to 1, offsets and geometry to 0.
 * The color, offset and gradient helpers apply the same defaults to elements, borders, fills and
 * gradient stops.
 */
package com.cyrelor.base.pages;

import android.graphics.Color;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Reads one entry of a page's "elements" into its spec. Every element has a "type" and may have
 * name, contentDescription, alpha, action (a link), highlightColor, border {width, color,
 * cornerRadius, gradient}, fill {color, gradient}, scale {x, y}, rotation {angle}, translation
 * {x, y}, geometry {left, top, right, bottom}, mask (an element drawn only as its mask) and
 * children (keyed like "elements"). A gradient is {type: linear|radial, stops: [{color, offset}],
 * start {x, y}, end {x, y}}; colours are "#RRGGBB" or "#AARRGGBB".
 * "image": imageUri, maskUri, altImageUri, altMaskUri, alignment, fit {mode, scale}, offset {x, y},
 * frameSet {loop (-1 for ever), frames: [{uri, duration (ms)}]}. "parallax": its children are its layers, with depths
 * [..], maxOffsetX, maxOffsetY. "pano": faceImage1..6, rendererParam1..9. "container": nothing more.
 * "sound": path, volume, pan, loopCount; it is added to sounds, and gives null, as an unknown type does.
 */
public final class ElementParser {

    private ElementParser() {
    }

    /**
     * Returns null for sounds and unknown types, so callers must skip nulls, as the mask and
     * children code below does; key becomes the element id and the fallback name.
     */
    public static PageElement parse(String key, JsonNode node, LinkedList<SoundConfig> sounds) {
        final PageElement element;
        // path never returns null, so a missing type matches no case and gives null.
        switch (node.path("type").asText()) {
            case "sound":
                SoundConfig sound = new SoundConfig();
                sound.id = key;
                sound.path = node.path("path").textValue();
                // volume defaults to 1 when absent; pan and loopCount default to 0.
                sound.volume = (float) node.path("volume").asDouble(1);
                sound.pan = (float) node.path("pan").asDouble();
                sound.loopCount = node.path("loopCount").asInt();
                sounds.add(sound);
                return null;

            case "image":
                ElementSpec image = new ElementSpec();
                image.imageUri = node.path("imageUri").textValue();
                image.maskUri = node.path("maskUri").textValue();
                image.altImageUri = node.path("altImageUri").textValue();
                image.altMaskUri = node.path("altMaskUri").textValue();
                // Absent alignment and fit fall back to middle-center and aspect-fit at scale 1.
                image.alignment = node.path("alignment").asText("middle-center");
                image.fit = new ElementSpec.FitSpec();
                image.fit.mode = node.path("fit").path("mode").asText("aspect-fit");
                image.fit.scale = (float) node.path("fit").path("scale").asDouble(1);
                image.offset = offset(node.path("offset"), 0);
                // Without frameSet the field stays null and the image has no frames.
                if (node.has("frameSet")) {
                    image.frameSet = new ElementSpec.FrameSetSpec();
                    // A missing loop reads as 0; frames keep their JSON order.
                    image.frameSet.loop = node.path("frameSet").path("loop").asInt();
                    for (JsonNode frameNode : node.path("frameSet").path("frames")) {
                        ElementSpec.FrameSpec frame = new ElementSpec.FrameSpec();
                        frame.uri = frameNode.path("uri").textValue();
                        frame.duration = (float) frameNode.path("duration").asDouble();
                        image.frameSet.frames.add(frame);
                    }
                }
                element = image;
                break;

            case "parallax":
                ParallaxSpec parallax = new ParallaxSpec();
                // Depths are read at the end, once the children are parsed, because their count
                // sets the array size.
                parallax.maxOffsetX = (float) node.path("maxOffsetX").asDouble();
                parallax.maxOffsetY = (float) node.path("maxOffsetY").asDouble();
                element = parallax;
                break;

            case "pano":
                PanoSpec pano = new PanoSpec();
                pano.faceImage1 = node.path("faceImage1").textValue();
                pano.faceImage2 = node.path("faceImage2").textValue();
                pano.faceImage3 = node.path("faceImage3").textValue();
                pano.faceImage4 = node.path("faceImage4").textValue();
                pano.faceImage5 = node.path("faceImage5").textValue();
                pano.faceImage6 = node.path("faceImage6").textValue();
                pano.rendererParam1 = (float) node.path("rendererParam1").asDouble();
                pano.rendererParam2 = (float) node.path("rendererParam2").asDouble();
                pano.rendererParam3 = (float) node.path("rendererParam3").asDouble();
                pano.rendererParam4 = (float) node.path("rendererParam4").asDouble();
                pano.rendererParam5 = (float) node.path("rendererParam5").asDouble();
                pano.rendererParam6 = (float) node.path("rendererParam6").asDouble();
                pano.rendererParam7 = (float) node.path("rendererParam7").asDouble();
                pano.rendererParam8 = (float) node.path("rendererParam8").asDouble();
                pano.rendererParam9 = (float) node.path("rendererParam9").asDouble();
                element = pano;
                break;

            case "container":
                element = new PageElement();
                break;

            default:
                return null;
        }

        // Set after the switch so that every element type gets the shared fields in the same way.
        element.type = node.path("type").asText();
        element.id = key;
        // name falls back to the key when absent.
        element.name = node.path("name").asText(key);
        element.contentDescription = node.path("contentDescription").textValue();
        element.alpha = (float) node.path("alpha").asDouble(1);
        element.action = node.path("action").textValue();
        // Without highlightColor the default 0x80FFFFFF applies: white with alpha 0x80, about half
        // opaque.
        element.highlightColor = color(node.path("highlightColor"), 0x80FFFFFF);
        // border and fill stay null when their objects are absent; inside them, a missing color is
        // black for a border and transparent for a fill.
        if (node.has("border")) {
            JsonNode borderNode = node.path("border");
            element.border = new PageElement.Border();
            element.border.width = (float) borderNode.path("width").asDouble();
            element.border.color = color(borderNode.path("color"), Color.BLACK);
            element.border.cornerRadius = (float) borderNode.path("cornerRadius").asDouble();
            element.border.gradient = gradient(borderNode.path("gradient"));
        }
        if (node.has("fill")) {
            element.fill = new PageElement.Fill();
            element.fill.color = color(node.path("fill").path("color"), Color.TRANSPARENT);
            element.fill.gradient = gradient(node.path("fill").path("gradient"));
        }
        // scale defaults to 1 on each axis and translation to 0, so an element with no transform
        // keys keeps its size and position.
        element.scale = offset(node.path("scale"), 1);
        element.rotation = new PageElement.Rotation();
        element.rotation.angle = (float) node.path("rotation").path("angle").asDouble();
        element.translation = offset(node.path("translation"), 0);
        // geometry is always created; any missing margin is 0.
        element.geometry = new PageElement.Geometry();
        element.geometry.left = (float) node.path("geometry").path("left").asDouble();
        element.geometry.top = (float) node.path("geometry").path("top").asDouble();
        element.geometry.right = (float) node.path("geometry").path("right").asDouble();
        element.geometry.bottom = (float) node.path("geometry").path("bottom").asDouble();
        if (node.has("mask")) {
            // The mask is parsed as an element of its own with the id key + "-mask", so key "logo"
            // gives "logo-mask"; a mask that parses to null, such as a sound or an unknown type,
            // leaves mask null. PageElement.link later puts it beside this element.
            PageElement target = parse(key + "-mask", node.path("mask"), sounds);
            element.mask = target != null ? new PageElement.Link(target) : null;
        }
        // fields() walks the children object in document order; a missing or non-object children
        // node gives no entries, and null results (sounds, unknown types) are dropped.
        Iterator<Map.Entry<String, JsonNode>> children = node.path("children").fields();
        while (children.hasNext()) {
            Map.Entry<String, JsonNode> child = children.next();
            PageElement childElement = parse(child.getKey(), child.getValue(), sounds);
            if (childElement != null) {
                element.children.add(childElement);
            }
        }
        // For parallax the children are the layers, so elements is the same list and layer i takes
        // depths[i]; a missing or short depths array gives 0 for the rest, e.g. three children
        // with depths [0.2, 0.5] give 0.2, 0.5, 0.
        if (element instanceof ParallaxSpec) {
            ParallaxSpec parallax = (ParallaxSpec) element;
            parallax.elements = parallax.children;
            parallax.depths = new float[parallax.elements.size()];
            for (int i = 0; i < parallax.depths.length; i++) {
                parallax.depths[i] = (float) node.path("depths").path(i).asDouble();
            }
        }
        return element;
    }

    /**
     * A string goes to Color.parseColor, which throws IllegalArgumentException for text it cannot
     * parse; a number is used as a packed ARGB int; a missing node gives defaultColor.
     */
    private static int color(JsonNode node, int defaultColor) {
        return node.isTextual() ? Color.parseColor(node.asText()) : node.asInt(defaultColor);
    }

    /**
     * Always returns a new Offset; each axis missing from node takes defaultValue on its own, so
     * {x: 2} with default 1 gives (2, 1).
     */
    private static PageElement.Offset offset(JsonNode node, float defaultValue) {
        PageElement.Offset offset = new PageElement.Offset();
        offset.x = (float) node.path("x").asDouble(defaultValue);
        offset.y = (float) node.path("y").asDouble(defaultValue);
        return offset;
    }

    /**
     * Returns null when the gradient is absent or JSON null.
     */
    private static PageElement.Gradient gradient(JsonNode node) {
        if (node.isMissingNode() || node.isNull()) {
            return null;
        }
        PageElement.Gradient gradient = new PageElement.Gradient();
        // type stays null when absent; stops keep their JSON order, and a stop is transparent
        // without a color and at 0 without an offset.
        gradient.type = node.path("type").textValue();
        for (JsonNode stopNode : node.path("stops")) {
            PageElement.Stop stop = new PageElement.Stop();
            stop.color = color(stopNode.path("color"), Color.TRANSPARENT);
            stop.offset = (float) stopNode.path("offset").asDouble();
            gradient.stops.add(stop);
        }
        // start defaults to (0, 0) and end to (1, 1).
        gradient.start = offset(node.path("start"), 0);
        gradient.end = offset(node.path("end"), 1);
        return gradient;
    }
}
