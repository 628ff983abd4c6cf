/*
 * Empty request object passed to InputHandler.activate; it carries no fields.
 */
package com.evrivo.input;

public class InputRequest {

}
