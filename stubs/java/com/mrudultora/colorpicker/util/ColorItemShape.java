// Stand-in for the colour picker library's ColorItemShape (com.mrudultora.colorpicker.util): the shape
// of the swatches.
package com.mrudultora.colorpicker.util;

public enum ColorItemShape { CIRCLE, SQUARE }
