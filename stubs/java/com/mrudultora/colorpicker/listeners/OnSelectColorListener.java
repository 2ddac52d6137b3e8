// Stand-in for the colour picker library's OnSelectColorListener (com.mrudultora.colorpicker.listeners):
// told the picked colour and its position in the palette, or that the picker was cancelled.
package com.mrudultora.colorpicker.listeners;

public interface OnSelectColorListener {
    void onColorSelected(int color, int position);
    void cancel();
}
