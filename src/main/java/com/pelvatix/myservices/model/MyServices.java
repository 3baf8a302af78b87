/*
 * Root record of the services feed, filled by Gson from JSON and stored through the Model base. A
 * statusCode of 0 marks a usable response. imageBaseUri is prefixed to every product image name,
 * and the two lists hold the account actions and the products.
 */
package com.pelvatix.myservices.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.pelvatix.activeandroid.Model;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Model class for MyServices Section
 */
public class MyServices extends Model {
    public String duration;
    public int statusCode;
    public String message;
    public String imageBaseUri;
    @SerializedName(value = "accountActions")
    public List<AccountAction> accountActions;
    public List<Product> products;

    /**
     * Parse the InputReaderStream and fetch data in MyServices model class
     * @param iReader InputStreamReader
     * @return MyServices model object
     * @throws IOException
     */
    public static MyServices parse(InputStreamReader iReader)
            throws IOException {
        GsonBuilder gBuilder = new GsonBuilder();
        Gson gson = gBuilder.create();

        MyServices msObj;
        try {
            msObj = gson.fromJson(iReader, MyServices.class);
        } finally {
            // Closing the reader also closes the HTTP or asset stream beneath it; if fromJson throws,
            // the reader is still closed and the exception propagates.
            iReader.close();
        }
        return msObj;
    }
}
