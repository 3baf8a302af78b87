/*
 * Checked exception thrown when card data arrives with a non-zero status, carrying a user-facing
 * message.
 */
package com.pelvatix.fios.lifeonfios.jibe;

public class CardsException extends Exception {
    private static final long serialVersionUID = 9023794682868404175L;

    public CardsException(String detailMessage) {
        super(detailMessage);
    }
}
