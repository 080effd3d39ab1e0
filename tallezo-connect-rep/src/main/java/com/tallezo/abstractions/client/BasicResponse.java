/*
 * Fluent holder of an HTTP status and typed content. Each with-method sets its field and returns
 * this object. isSuccess is true only for 200 OK, so 201 or an unset status counts as failure.
 */
package com.tallezo.abstractions.client;

import io.netty.handler.codec.http.HttpResponseStatus;

import lombok.Getter;

@Getter
public class BasicResponse<T> {

    private HttpResponseStatus status;
    private T content;

    public BasicResponse<T> withStatus(HttpResponseStatus status) {
        this.status = status;
        return this;
    }

    public BasicResponse<T> withContent(T content) {
        this.content = content;
        return this;
    }

    public boolean isSuccess() {
        return HttpResponseStatus.OK.equals(status);
    }
}
