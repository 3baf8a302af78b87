/*
 * Groups the email service's endpoint settings (webmail auth, base, send, download, save-draft and
 * upload URLs) as a ConfigSection subclass.
 */
package com.pelvatix.email.util;

import com.pelvatix.util.ConfigSection;

/**
 * The Class EmailConfig maps the email configuration section.
 * 
 */
public class EmailConfig extends ConfigSection {

    public String webmailauthurl;
    public String baseurl;
    public String sendmail;
    public String downloadfile;
    public String savedraft;
    public String uploadfile;
    
}
