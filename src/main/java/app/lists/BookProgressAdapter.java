/*
 * Shows one card per cursor row with a book's name, the page reached and a completion percentage,
 * and passes card taps to a BookListener. The rows are read straight from the cursor the adapter
 * holds. getItemId and onBindViewHolder both move that cursor to the row they need, so its current
 * position is shared state that neither can rely on. swapCursor replaces the cursor and returns
 * the old one. setListener has to run before any card is tapped, because the click handlers call
 * the listener without a null check.
 */
package app.lists;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pure.developer.jamau.bible.R;

public class BookProgressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Row source; null stands for an empty list, which getItemCount and getItemId check for.
     */
    private Cursor cursor;

    /**
     * Gets the three card actions; stays null until setListener is called.
     */
    private BookListener listener;

    //Constructor
    public BookProgressAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    public void setListener(BookListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the previous cursor for the caller to close, or null when the same cursor is passed
     * again. notifyDataSetChanged runs for a null cursor too.
     */
    public Cursor swapCursor(Cursor cursor) {
        // Returning null for the same instance keeps the caller from closing the cursor that is
        // still in use.
        if (this.cursor == cursor) {
            return null;
        }

        Cursor oldCursor = this.cursor;
        this.cursor = cursor;

        // Full refresh, since any row of the new cursor may differ from the old one.
        notifyDataSetChanged();

        return oldCursor;
    }

    @Override
    public int getItemCount() {
        if (this.cursor != null) {
            return this.cursor.getCount();
        }

        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Moves the shared cursor to the asked position and reads its "_id" column; with no cursor
        // the id is -1.
        if (this.cursor != null) {
            this.cursor.moveToPosition(position);

            int idCol = cursor.getColumnIndex("_id");

            return cursor.getLong(idCol);
        } else {
            return -1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        BookHolder bookHolder = (BookHolder) holder;

        // Needed before reading any column, since getItemId or an earlier bind may have left the
        // cursor on another row.
        cursor.moveToPosition(position);

        //Get Column Positions
        int colID = cursor.getColumnIndex("_id");
        int colName = cursor.getColumnIndex("Name");
        int colPage = cursor.getColumnIndex("PageOn");
        int colTotalPage = cursor.getColumnIndex("TotalPages");
        int colState = cursor.getColumnIndex("State");

        //Read the row values
        final long id = cursor.getLong(colID);
        final String bookName = cursor.getString(colName);
        // The pages are read as int but kept as double, so the division below is done in floating
        // point: PageOn 45 of TotalPages 300 gives 45 / 300 * 100 = 15.0, where int division would
        // give 0.
        final double pageOn = cursor.getInt(colPage);
        final double totalPages = cursor.getInt(colTotalPage);
        final int state = cursor.getInt(colState);
        // TotalPages 0, a book not laid out yet, shows 0%.
        final double percentage = totalPages > 0 ? pageOn / totalPages * 100.0 : 0;

        Log.v("Percentage", ((int) percentage) + "PageOn" + pageOn + " totalPages" + totalPages);

        // The continue_on_page format gets the page and the total as whole numbers, in that order.
        String info = String.format(context.getResources().getString(R.string.continue_on_page), (int) pageOn, (int) totalPages);

        //State 2 marks a finished book
        if (state == 2) {
            // The finished text replaces the page line, but the percentage line below is still
            // added.
            info = context.getResources().getString(R.string.finished_reading);
        }

        // With 15.0 the second line reads "15% " followed by the percentage_completion text; the
        // cast drops the fraction, so 99.9 shows as 99.
        info += "\n" + (int) percentage + "% " + context.getResources().getString(R.string.percentage_completion);

        //Set the item name
        bookHolder.name.setText(bookName);
        bookHolder.progress.setText(info);
        bookHolder.icon.setImageResource(R.drawable.ic_books);
        bookHolder.iconBackground.setBackgroundResource(R.drawable.books_shape);
        bookHolder.moreOptions.setVisibility(View.VISIBLE);

        //Create click listener
        View.OnClickListener contentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor is passed as it stands at tap time, so it may point at another row;
                // the captured id identifies this card.
                listener.onItemClick(cursor, id);
            }
        };

        //Create click listener
        View.OnClickListener moreOptionsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it follows inserts and removals made after
                // the bind.
                listener.onMoreOptionsClick(cursor, id, holder.getAdapterPosition(), bookName);
            }
        };

        //Create click listener
        View.OnLongClickListener contentLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(cursor, id, holder.getAdapterPosition(), bookName);

                // Returning true consumes the long click, so no click follows.
                return true;
            }
        };

        //Set the listeners
        bookHolder.content.setOnClickListener(contentClickListener);
        bookHolder.moreOptions.setOnClickListener(moreOptionsClickListener);
        bookHolder.content.setOnLongClickListener(contentLongClickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Declare the card view
        View view = LayoutInflater.from(context).inflate(R.layout.card_view, parent, false);

        // The view is inflated without attaching it to the parent, so the RecyclerView can add it
        // itself.
        return new BookHolder(view);
    }

    //View Holder
    public static class BookHolder extends RecyclerView.ViewHolder {
        /**
         * Child views are looked up once per holder and reused on every bind.
         */
        public TextView name, progress;
        public ImageView icon, moreOptions;
        public View content, iconBackground;

        public BookHolder(View v) {
            super(v);

            name = v.findViewById(R.id.name);
            progress = v.findViewById(R.id.description);
            content = v.findViewById(R.id.card_view_content);
            icon = v.findViewById(R.id.card_view_icon);
            iconBackground = v.findViewById(R.id.icon_background);
            moreOptions = v.findViewById(R.id.more_options);
        }
    }

    /**
     * Each callback gets the row's _id; the two with a position also get the name shown on the
     * card.
     */
    public interface BookListener {
        void onItemClick(Cursor cursor, long id);

        void onMoreOptionsClick(Cursor cursor, long id, int position, String name);

        void onItemLongClick(Cursor cursor, long id, int position, String name);
    }
}
