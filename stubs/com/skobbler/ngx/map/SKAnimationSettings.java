/*
 * Stand-in for the Skobbler maps SDK's annotation animations, which no registry serves. The stand-in
 * map shows every annotation at once, whatever the animation.
 */
package com.skobbler.ngx.map;

public class SKAnimationSettings {
    public static final int ANIMATION_NONE = 0;
    public static final int ANIMATION_POP_OUT = 1;
}
