/*
 * errorMessage is null when the answer carries no such field.
 */
package com.cyrelor.base.net.models;

/**
 * The body of a server answer that carries a message, such as an error.
 */
public class ErrorResponse {
    public String errorMessage;
}
