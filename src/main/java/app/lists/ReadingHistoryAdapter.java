/*
 * Lists reading-history rows from a cursor, showing the date as the title and the readings,
 * converted from HTML to plain text, as the subtitle. Rows can be taken out without a new query:
 * removeItem records the cursor row in removedRows, and cursorRow maps each list position past
 * those rows. getItemCount, getItemId and onBindViewHolder all go through that mapping, so they
 * see the shortened list. swapCursor drops the recorded removals, because they refer to the old
 * cursor's rows.
 */
package app.lists;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pure.developer.jamau.bible.R;

public class ReadingHistoryAdapter extends RecyclerView.Adapter<ReadingHistoryAdapter.HistoryHolder> {

    private Context context;
    private Cursor cursor;

    private HistoryListener listener;
    // Cursor rows taken out by removeItem, until the next cursor is swapped in.
    private ArrayList<Integer> removedRows = new ArrayList<>();

    public ReadingHistoryAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    @Override
    public void onBindViewHolder(final HistoryHolder holder, final int position) {
        //Move to the current position
        cursor.moveToPosition(cursorRow(position));

        // The cursor has been moved to the row mapped through cursorRow, not to the raw list
        // position.
        int colID = cursor.getColumnIndex("_id");
        int colDate = cursor.getColumnIndex("date");
        int colReadings = cursor.getColumnIndex("readings");

        final Long id = cursor.getLong(colID);
        final String date = cursor.getString(colDate);
        // Html.fromHtml drops the markup, so the subtitle shows plain text.
        final String readings = Html.fromHtml(cursor.getString(colReadings)).toString();

        holder.title.setText(date);
        holder.subtitle.setText(readings);
        holder.subtitle.setMaxLines(2);
        holder.moreOptions.setVisibility(View.VISIBLE);

        View.OnClickListener contentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the list position at bind time, not the cursor row.
                listener.onItemClick(cursor, position, id);
            }
        };

        View.OnClickListener moreOptionsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMoreOptionsClick(cursor, id);
            }
        };

        View.OnLongClickListener contentLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(cursor, id);

                return true;
            }
        };

        //Set the listeners
        holder.content.setOnClickListener(contentClickListener);
        holder.moreOptions.setOnClickListener(moreOptionsClickListener);
        holder.content.setOnLongClickListener(contentLongClickListener);
    }

    @Override
    public HistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.card_view, parent, false);

        return new HistoryHolder(view);
    }

    public void setListener(HistoryListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the previous cursor for the caller to close, or null when the same cursor is passed
     * again. notifyDataSetChanged runs for a null cursor too.
     */
    public Cursor swapCursor(Cursor cursor) {
        if (this.cursor == cursor) {
            return null;
        }

        Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        // The recorded rows index the old cursor, so they are cleared along with it.
        removedRows.clear();

        notifyDataSetChanged();

        return oldCursor;
    }

    @Override
    public int getItemCount() {
        if (cursor == null) {
            return 0;
        }

        // With 10 cursor rows and 2 removed, the list shows 8.
        return cursor.getCount() - removedRows.size();
    }

    /**
     * A negative position is ignored. The row stays out of the list until the next swapCursor.
     */
    public void removeItem(int position) {
        if (position < 0)
            return;
        // The row is mapped before it is recorded, because cursorRow skips the rows already
        // removed. With row 1 removed, removing position 1 records row 2.
        removedRows.add(cursorRow(position));
        notifyItemRemoved(position);
    }

    // The cursor row shown at this list position, skipping the removed rows.
    private int cursorRow(int position) {
        // Walks the rows, counting down the position only on rows not removed. With removedRows
        // {1} and position 2: row 0 counts (1 left), row 1 is skipped, row 2 counts (0 left), row
        // 3 counts (-1), so row 3 is returned. The work grows with the position and with the
        // number of removals.
        int row = -1;
        while (position >= 0) {
            row++;
            if (!removedRows.contains(row))
                position--;
        }
        return row;
    }

    @Override
    public long getItemId(int position) {
        if (cursor != null) {
            // Uses the same mapping as binding, so the id matches the row that is shown.
            cursor.moveToPosition(cursorRow(position));

            int idCol = cursor.getColumnIndex("_id");

            return cursor.getLong(idCol);
        } else {
            return -1;
        }
    }

    public interface HistoryListener {
        void onItemLongClick(Cursor cursor, long id);

        void onItemClick(Cursor cursor, int position, Long id);

        void onMoreOptionsClick(Cursor cursor, long id);
    }

    //View Holder
    public static class HistoryHolder extends RecyclerView.ViewHolder {
        public TextView title, subtitle;
        public ImageView moreOptions;
        public View content;

        public HistoryHolder(View v) {
            super(v);

            title = v.findViewById(R.id.name);
            subtitle = v.findViewById(R.id.description);
            content = v.findViewById(R.id.card_view_content);
            moreOptions = v.findViewById(R.id.more_options);
        }
    }
}
