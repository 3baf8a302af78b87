/*
 * Sub-action row on the product detail screen; groupType is a transient flag that the detail
 * screen sets on synthetic header rows, which show groupName instead of name.
 */
package com.pelvatix.myservices.model;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;

/**
 * Model class for Sub-Action under Product Action section
 */
public class SubAction extends Model {
    public String name;
    public String type;
    public String category;
    public String url;
    public String clickStream;
    public String groupName;
    @Column(name = "", isTransient = true)
    public boolean groupType;
}
