/*
 * Shows each string of the list as a tappable row and reports taps by position to an
 * ItemClickListener. The listener must be set before a row is tapped. The list is held by
 * reference and read again on each bind.
 */
package app.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pure.developer.jamau.bible.R;

public class StringAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<String> items;
    private ItemClickListener clickListener;

    //Constructor
    public StringAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    //Interface
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    //Click Listener Setter
    public void setClickListener(ItemClickListener listener) {
        // Stays null until set; a tap before then reaches a null listener.
        this.clickListener = listener;
    }

    //Adapter Override Methods
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final TextHolder textHolder = (TextHolder) holder;
        // The string is read from the list on every bind, so edits to the list show once the rows
        // are rebound.
        final String contents = items.get(position);
        textHolder.textView.setText(contents);

        //Create onClick Listener
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The callback gets the position given at bind time, which the listener has
                // captured.
                StringAdapter.this.clickListener.onItemClick(position);

            }
        };

        //Set onClick Listener
        textHolder.textView.setOnClickListener(clickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Declare the card view
        View view = LayoutInflater.from(context).inflate(R.layout.expandable_list_item, parent, false);

        // Each row is an expandable_list_item view, with its text in expanded_list_item.
        return new TextHolder(view);
    }

    //View Holder
    public static class TextHolder extends RecyclerView.ViewHolder {
        /**
         * The only view touched on bind, holding the text and the click handler.
         */
        public TextView textView;

        public TextHolder(View v) {
            super(v);

            textView = v.findViewById(R.id.expanded_list_item);
        }
    }
}
