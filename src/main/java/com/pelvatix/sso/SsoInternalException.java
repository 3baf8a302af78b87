/*
 * Checked exception carrying a message, a wrapped cause or both; SsoFragment catches it from
 * SsoClient.loginUsingCookieManager.
 */
package com.pelvatix.sso;

class SsoInternalException extends Exception {
    private static final long serialVersionUID = -1727526735029311391L;
    
    public SsoInternalException(String s) {
        super(s);
    }
    
    public SsoInternalException(Exception e) {
        super(e);
    }
    
    public SsoInternalException(String s, Exception e) {
        super(s, e);
    }
}
