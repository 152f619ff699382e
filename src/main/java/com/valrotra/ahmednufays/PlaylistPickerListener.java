/*
 * Two nested interfaces with no methods, one for a pick and one for a cancel.
 */
package com.valrotra.ahmednufays;

interface PlaylistPickerListener {

    interface OnPickedListener {
    }

    interface OnCancelledListener {
    }
}
