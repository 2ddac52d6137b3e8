// Stand-in for the colour picker library's ColorPickerDialog (com.mrudultora.colorpicker), which no
// registry serves: a framework AlertDialog with a grid of colour swatches. OK reports the picked colour
// and its position; Cancel or back reports cancel.
package com.mrudultora.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.mrudultora.colorpicker.listeners.OnSelectColorListener;
import com.mrudultora.colorpicker.util.ColorItemShape;

public class ColorPickerDialog {

    private static final String[] PALETTE = {"#f44236", "#e91e63", "#9c27b0", "#673ab7", "#3f51b5", "#2196f3",
            "#03a9f4", "#00bcd4", "#009688", "#4caf50", "#8bc34a", "#cddc39", "#ffeb3b", "#ffc107", "#ff9800",
            "#795548", "#9e9e9e", "#000000"};

    private final Context context;
    private int[] colors = new int[0];
    private int columns = 5, defaultColor, selected = -1;
    private ColorItemShape shape = ColorItemShape.SQUARE;
    private OnSelectColorListener listener;
    private AlertDialog dialog;

    public ColorPickerDialog(Context context) {
        this.context = context;
    }

    // Without arguments the built-in palette is offered.
    public ColorPickerDialog setColors() {
        colors = new int[PALETTE.length];
        for (int i = 0; i < colors.length; i++) colors[i] = Color.parseColor(PALETTE[i]);
        return this;
    }

    public ColorPickerDialog setColumns(int columns) {
        this.columns = columns;
        return this;
    }

    public ColorPickerDialog setDefaultSelectedColor(String color) {
        defaultColor = Color.parseColor(color);
        return this;
    }

    public ColorPickerDialog setColorItemShape(ColorItemShape shape) {
        this.shape = shape;
        return this;
    }

    public ColorPickerDialog setOnSelectColorListener(OnSelectColorListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        selected = -1;
        for (int i = 0; i < colors.length; i++) if (colors[i] == defaultColor) selected = i;
        final int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        final BaseAdapter swatches = new BaseAdapter() {
            public int getCount() { return colors.length; }
            public Object getItem(int position) { return colors[position]; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) view = new View(context);
                view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                GradientDrawable swatch = new GradientDrawable();
                swatch.setShape(shape == ColorItemShape.CIRCLE ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
                swatch.setColor(colors[position]);
                if (position == selected) swatch.setStroke(size / 10, Color.DKGRAY);
                view.setBackground(swatch);
                return view;
            }
        };
        GridView grid = new GridView(context);
        grid.setNumColumns(columns);
        grid.setAdapter(swatches);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            selected = position;
            swatches.notifyDataSetChanged();
        });
        dialog = new AlertDialog.Builder(context)
                .setView(grid)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null && selected >= 0) listener.onColorSelected(colors[selected], selected);
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> dialog.cancel())
                .setOnCancelListener(d -> {
                    if (listener != null) listener.cancel();
                })
                .create();
        dialog.show();
    }

    public void dismissDialog() {
        if (dialog != null) dialog.dismiss();
    }
}
