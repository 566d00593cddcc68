/*
 * Declares an empty class with no fields or methods.
 */
package com.misavan.services;

public class services {}
