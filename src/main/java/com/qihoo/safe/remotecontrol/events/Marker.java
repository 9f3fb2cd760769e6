/*
 * Declares an empty class with no fields or methods.
 */
package com.qihoo.safe.remotecontrol.events;

public class Marker {
}
