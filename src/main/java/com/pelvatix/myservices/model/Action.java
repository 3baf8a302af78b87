/*
 * Stored fields shared by account and product actions; the name is displayed, and type, url and
 * clickStream are passed on when the action is tapped.
 */
package com.pelvatix.myservices.model;

import com.pelvatix.activeandroid.Model;

/**
 * Model class for Action under Product/Account Section
 */
public abstract class Action extends Model {
    public String name;
    public String type;
    public String url;
    public String category;
    public String groupName;
    public String clickStream;
}
