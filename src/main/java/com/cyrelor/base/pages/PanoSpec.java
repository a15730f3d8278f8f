/*
 * Holds the six face image uris and nine renderer parameters read for a pano element;
 * ElementParser leaves a missing face null and a missing parameter 0.
 */
package com.cyrelor.base.pages;

/**
 * A "pano" element: the six cube faces of a panorama and the parameters handed to its renderer.
 */
public class PanoSpec extends PageElement {
    public String faceImage1;
    public String faceImage2;
    public String faceImage3;
    public String faceImage4;
    public String faceImage5;
    public String faceImage6;
    public float rendererParam1;
    public float rendererParam2;
    public float rendererParam3;
    public float rendererParam4;
    public float rendererParam5;
    public float rendererParam6;
    public float rendererParam7;
    public float rendererParam8;
    public float rendererParam9;
}
