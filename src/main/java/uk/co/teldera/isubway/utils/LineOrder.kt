/*
 * The constants' ordinals follow the order written here, so reordering them changes every ordinal.
 */
package uk.co.teldera.isubway.utils

class LineOrder {

    enum class NewYorkLineOrder {
        MXD1, MXD2, MXD3, MXD4, MXD5, MXD5X, MXD6, MXD6X, MXD7, MXD7X, MXDA, MXDC, MXDE, MXDB, MXDD, MXDF, MXDFS, MXDFX, MXDM,
        MXDG, MXDGS, MXDH, MXDL, MXDJ, MXDZ, MXDN, MXDQ, MXDR, MXDW, MXDSI, MXDSIF
    }

}
