/*
 * Checked exception that the services task throws when a parsed response is missing or its status
 * code is not zero; it carries only a message.
 */
package com.pelvatix.myservices.jibe;

public class MyServicesException extends Exception
{
    private static final long serialVersionUID = 9023794682868404175L;
    /**
     * Constructor for MyServicesException
     * @param detailMessage detail error message
     */
    public MyServicesException(String detailMessage)
    {
        super(detailMessage);
    }
}
