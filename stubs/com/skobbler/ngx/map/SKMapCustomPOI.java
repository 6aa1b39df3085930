/*
 * Stand-in for the Skobbler maps SDK's SKMapCustomPOI (a map object handed to a listener), which no registry
 * serves. The stand-in map has no such objects, so it never hands one out.
 */
package com.skobbler.ngx.map;

public class SKMapCustomPOI {
}
