/*
 * Serializable holder of three strings, URI, TYPE and NAME, which are set once by the constructor
 * and read only through getters, since there are no setters.
 */
package com.teltetix.teltetix.modals;

import java.io.Serializable;

public class whatsapp_items implements Serializable {
    private String URI;
    private String TYPE;
    private String NAME;

    public whatsapp_items(String URI, String TYPE, String NAME) {
        this.URI = URI;
        this.TYPE = TYPE;
        this.NAME = NAME;
    }

    public String getURI() {
        return URI;
    }

    public String getTYPE() {
        return TYPE;
    }

    public String getNAME() {
        return NAME;
    }

}
