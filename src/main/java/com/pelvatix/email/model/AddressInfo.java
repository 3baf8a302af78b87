/*
 * Stores one email address with its display name. Email senders and recipients and the EmailDetail
 * address lists are saved as these rows. The two-argument constructor fills both fields before
 * save.
 */
package com.pelvatix.email.model;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;

/**
 * This class represents a table in local database that stores an email address and its display name.
 */
public class AddressInfo extends Model {

  public AddressInfo() {
    super();
  }

  public AddressInfo(String address, String personal) {
    this.address = address;
    this.personal = personal;
  }

  @Column(name = "address", onDelete = Column.ForeignKeyAction.CASCADE)
  public String address;
  @Column(name = "personal", onDelete = Column.ForeignKeyAction.CASCADE)
  public String personal;
}
