// Stand-in for the VectorMaster library's PathModel (not served): a named path of a
// VectorMasterDrawable whose fill colour can be set.
package com.sdsmdg.harjot.vectormaster.models;

import com.sdsmdg.harjot.vectormaster.VectorMasterDrawable;

public class PathModel {
    private final VectorMasterDrawable drawable;

    public PathModel(VectorMasterDrawable drawable) {
        this.drawable = drawable;
    }

    public void setFillColor(int color) {
        drawable.applyFill(color);
    }
}
