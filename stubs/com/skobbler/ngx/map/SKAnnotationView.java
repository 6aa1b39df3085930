/*
 * Stand-in for the Skobbler maps SDK's custom look of an annotation (a laid-out Android view), which
 * no registry serves.
 */
package com.skobbler.ngx.map;

import android.view.View;

public class SKAnnotationView {
    private View view;

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
