/*
 * Product action that owns a list of sub-actions; categoryType is a transient flag that marks
 * synthetic category header rows.
 */
package com.pelvatix.myservices.model;

import com.pelvatix.activeandroid.annotation.Column;

import java.util.List;

/**
 * Model class for Action under Product section
 */
public class ProductAction extends Action {
    public List<SubAction> subItems;
    @Column(name = "", isTransient = true)
    public boolean categoryType;
}
