/*
 * Stand-in for the AIR runtime's Java API: an exception that the extensions catch.
 */
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {
}
