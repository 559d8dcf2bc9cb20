/*
 * Adapter that draws each spinner entry, both the closed spinner and its dropdown, as a row whose
 * background shows a named colour. Each colour name is resolved through the ThemeHelper for the
 * theme active at construction; the name "transparent" skips the lookup and gets a fixed label,
 * black text and a light grey background.
 */
package com.valtalio.goalist.auxiliary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;

import java.util.List;
import java.util.Map;

public class ColorSpinnerAdapter extends ArrayAdapter<String> {

    /**
     * Looked up once in the constructor, so a later theme change is not reflected until a new
     * adapter is built.
     */
    private ThemeHelper colorSource;
    private int textViewId;
    private List<String> colors;
    private Context context;

    public ColorSpinnerAdapter(Context context, int resId, int textViewId, List<String> colors) {
        super(context, resId, textViewId, colors);

        this.textViewId = textViewId;
        this.colors = colors;
        this.context = context;
        int currentThemeId = AppUtils.getThemeId(context);
        this.colorSource = ThemeHelper.getInstance(context, currentThemeId);
    }

    /**
     * Inflates a new row on every call instead of reusing convertView. For a normal name, the
     * theme's colour map must hold a "deselected" map whose "color_code" is an Integer colour
     * resource; that resource becomes the row background.
     */
    private View buildView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.color_spinner_item, parent, false);
        TextView txt = (TextView) view.findViewById(this.textViewId);
        int colorRes;
        String color = this.colors.get(position);

        if (color.equals("transparent")) {
            txt.setText("transparent");
            txt.setTextColor(context.getResources().getColor(R.color.black));
            colorRes = R.color.grey_superlight;
        }
        else {
            Map details = this.colorSource.getColorMap(this.colors.get(position));
            Map<String, Object> deselected = (Map<String, Object>)details.get("deselected");
            colorRes = (Integer)deselected.get("color_code");
        }
        view.setBackgroundResource(colorRes);

        return view;
    }

    @Override
    public View getDropDownView (int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }
}
