/*
 * Backs a spinner whose entries are the labels array. Each entry in the open drop-down is drawn in
 * the typeface loaded from the asset path at the same index of fontPaths. The closed spinner shows
 * the label in the layout's own font.
 */
package app.lists;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import pure.developer.jamau.bible.R;

public class FontSpinnerAdapter extends BaseAdapter {

    private Context context;
    private String[] labels;
    private String[] fontPaths;

    public FontSpinnerAdapter(Context context, String[] labels, String[] fontPaths) {
        this.labels = labels;
        this.fontPaths = fontPaths;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The count comes from labels, so fontPaths needs at least as many entries for
        // getDropDownView to find a path.
        return labels.length;
    }

    @Override
    public Object getItem(int i) {
        return labels[i];
    }

    @Override
    public long getItemId(int i) {
        // The index doubles as the id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled view is reused as is; the cast relies on the root of spinner_layout being a
        // TextView.
        TextView textView = (TextView) view;

        //Inflate the view if not exists
        if (view == null) {
            textView = (TextView) LayoutInflater.from(context).inflate(R.layout.spinner_layout, viewGroup, false);
            view = textView;
        }

        textView.setText(labels[i]);

        return view;
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        TextView textView = (TextView) view;

        //Inflate the view if not exists
        if (view == null) {
            textView = (TextView) LayoutInflater.from(context).inflate(R.layout.spinner_layout, viewGroup, false);
            view = textView;
        }

        //Get the font asset path
        String fontPath = fontPaths[i];

        //Setup the view
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
        // A new Typeface is loaded from the assets on every drop-down bind; createFromAsset throws
        // a RuntimeException when the path names no font asset.
        textView.setTypeface(typeface);
        textView.setText(labels[i]);

        return textView;
    }
}
