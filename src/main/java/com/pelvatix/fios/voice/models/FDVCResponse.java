/*
 * Binds an FDVCResponse XML reply: account id, numeric status code, status message, and a body
 * string holding JSON with an access token and app id, which is left unparsed here.
 */
package com.pelvatix.fios.voice.models;

import com.pelvatix.linea.xml.XmlName;

/*
<FDVCResponse>
<accountId>String</accountId>
<statuscode>String</statuscode>
<statusmessage>String</statusmessage>
<body>{"accessToken": "xxxxxxxxxxxxxxxxxxxxx","appId" :  "xxxxxxxxx"}</body>
</FDVCResponse>
 */
public class FDVCResponse {
    @XmlName("accountId")
    public String accountId;

    @XmlName(value = "statuscode")
    public long statusCode;

    @XmlName(value = "statusmessage")
    public String statusMessage;

    @XmlName("body")
    public String body;
}
