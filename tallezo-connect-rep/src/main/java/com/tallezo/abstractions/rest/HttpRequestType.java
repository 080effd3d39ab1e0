/*
 * The four HTTP methods accepted by the registerEndpoint helpers of both REST base classes.
 */
package com.tallezo.abstractions.rest;

public enum HttpRequestType {
	GET, POST, PUT, DELETE
}
