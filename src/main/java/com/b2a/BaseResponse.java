package com.b2a;

import com.b2a.billing.ResponseStatus;

/** Basic response class: the status of a request and a message about it. */
public class BaseResponse {

    private ResponseStatus status;
    private String msg;

    public BaseResponse(ResponseStatus status, String msg) {
        this.status = status;
        this.msg = msg;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
