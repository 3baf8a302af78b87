/*
 * Stored product entry in the feed; Gson fills productAction from the JSON key productActions, and
 * name, ServiceFeature and imageName feed the list and detail views.
 */
package com.pelvatix.myservices.model;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.activeandroid.Model;

import java.util.List;

/**
 * Model class for Product section under MyServices
 */
public class Product extends Model {
    public String name;
    public String imageName;
    public String longDescription;
    public String shortDescription;
    public String ServiceFeature;
    public String components;
    @SerializedName(value = "productActions")
    public List<ProductAction> productAction;
}
