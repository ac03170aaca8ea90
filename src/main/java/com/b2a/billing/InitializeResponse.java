/*
 * Initialization result naming the part it concerns; BillingService sends DATABASE when the
 * database opens and BILLING when initialization throws.
 */
package com.b2a.billing;

import com.b2a.BaseResponse;

public class InitializeResponse
	extends BaseResponse {

    public enum InitializedService {
	DATABASE, BILLING;
    }

    private InitializedService service;

    public InitializeResponse(ResponseStatus status, InitializedService service , String msg) {
        super(status, msg);

        this.service = service;
    }

    public InitializedService getService() {
        return service;
    }
}
