/*
 * Stand-in for the Skobbler maps SDK's description of an installed offline package, which no
 * registry serves: its name is the package code.
 */
package com.skobbler.ngx.packages;

public class SKPackage {
    private final String name;

    public SKPackage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
