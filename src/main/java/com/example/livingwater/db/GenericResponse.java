/*
 * A shared answer shape, an ok flag and a message, returned by several calls.
 */
package com.example.livingwater.db;

public class GenericResponse {
    public boolean ok;
    public String message;
}
