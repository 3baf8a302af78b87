package com.pelvatix.myservices.model;

/**
 * Model class for Action under Account Section
 */
public class AccountAction extends Action {
}
