/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.valvalio.message.client;

public class Client {
}
