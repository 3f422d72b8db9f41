/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.example.selalu;

public class MyFirebaseMessagingService {
}
