/*
 * Extends the Olingo client so version headers come from one header set, built in the constructor
 * with OData-Version set to the given value.
 */
package com.elverel.util;

import org.apache.olingo.client.api.communication.header.ODataHeaders;
import org.apache.olingo.client.core.ODataClientImpl;
import org.apache.olingo.client.core.communication.header.ODataHeadersImpl;

public class ODataJavaClient extends ODataClientImpl {

    private ODataHeaders odataHeaders;

    public ODataJavaClient(final String odataVersion) {
        this.odataHeaders = new ODataHeadersImpl();
        this.odataHeaders.setHeader("OData-Version", odataVersion);
    }

    /**
     * Returns that same set on every call, so headers added through addCustomHeader appear in all
     * later results.
     */
    @Override
    public ODataHeaders newVersionHeaders() {
        return odataHeaders;
    }
    
    public void addCustomHeader(final String headerName, final String headerValue) {
        odataHeaders.setHeader(headerName, headerValue);
    }
}
