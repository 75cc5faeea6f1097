/*
 * Shows reading reminders from a database Cursor in a RecyclerView, one card per row, using each
 * row's _id and bookId columns. A bookId of 100 makes a "today" card whose description is a saved
 * date string or the current date. Any other bookId indexes the titles array and gets the prayer
 * description and icons. getItemId, getBookId and onBindViewHolder each move the shared cursor to
 * the requested position before reading, so none of them depends on where an earlier call left it.
 */
package app.lists;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import pure.developer.jamau.bible.R;

public class ReadingsCursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private OnReadingClickListener listener;
    private String[] titles;
    /**
     * Null means an empty list: getItemCount returns 0, and getItemId and getBookId return -1.
     */
    private Cursor cursor = null;

    public ReadingsCursorAdapter(Context context, Cursor cursor, String[] titles) {
        this.context = context;
        this.titles = titles;
        this.cursor = cursor;
    }

    public static class ReadingViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public View iconBackground;
        public TextView name;
        public TextView description;
        public View content;
        public ImageView moreOptions;

        public ReadingViewHolder(View v) {
            super(v);
            icon = itemView.findViewById(R.id.card_view_icon);
            iconBackground = itemView.findViewById(R.id.icon_background);
            name = itemView.findViewById(R.id.name);
            description = itemView.findViewById(R.id.description);
            content = itemView.findViewById(R.id.card_view_content);
            moreOptions = itemView.findViewById(R.id.more_options);
        }
    }

    /**
     * Formats the current date with the pattern yyyy/MM/dd, a four-digit year followed by a
     * two-digit month and day, separated by slashes. It is the fallback description for the today
     * card.
     */
    private String getTodayDate() {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance();
        dateFormat.applyPattern("yyyy/MM/dd");
        return dateFormat.format(now.getTime());
    }

    /**
     * Returns the bookId column of the row at position, or -1 when there is no cursor; it moves
     * the shared cursor as a side effect.
     */
    public int getBookId(int position) {
        if (cursor != null) {
            cursor.moveToPosition(position);
            final int bookIdColumn = cursor.getColumnIndex("bookId");
            return cursor.getInt(bookIdColumn);
        }
        return -1;
    }

    public void setListener(OnReadingClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when the cursor is unchanged, which means there is nothing for the caller to
     * close. The list is refreshed for a null cursor too.
     */
    public Cursor swapCursor(Cursor cursor) {
        if (this.cursor == cursor)
            return null;
        // The old cursor is handed back rather than closed, so the caller decides when to close
        // it.
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        this.notifyDataSetChanged();
        return oldCursor;
    }

    @Override
    public int getItemCount() {
        if (cursor == null)
            return 0;
        else
            return cursor.getCount();
    }

    /**
     * Row _id values serve as the item ids; with no cursor the id is -1.
     */
    @Override
    public long getItemId(int position) {
        if (cursor != null) {
            cursor.moveToPosition(position);
            final int idColumn = cursor.getColumnIndex("_id");
            return cursor.getLong(idColumn);
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        final ReadingViewHolder holder = (ReadingViewHolder) viewHolder;

        // The adapter position is captured once at bind time, so the listeners below report the
        // position the row had when it was bound.
        final int adapterPosition = holder.getAdapterPosition();

        int iconRes;
        int iconBackgroundRes;

        String title;
        String description;

        cursor.moveToPosition(position);
        final int idColumn = cursor.getColumnIndex("_id");
        final int bookIdColumn = cursor.getColumnIndex("bookId");
        final long id = cursor.getLong(idColumn);
        final int bookId = cursor.getInt(bookIdColumn);

        // bookId 100 marks the today row; its description is the date stored under
        // readingsNotificationDateToShow in SettingsReadings, or the current date when none is
        // stored.
        if (bookId == 100) {
            title = context.getString(R.string.today);
            SharedPreferences prefs = context.getSharedPreferences("SettingsReadings", Context.MODE_PRIVATE);
            description = prefs.getString("readingsNotificationDateToShow", getTodayDate());
            iconRes = R.drawable.ic_reading_of_the_day;
            iconBackgroundRes = R.drawable.readings_shape;
        } else {
            // Other bookIds index titles directly, so titles needs an entry at every such bookId
            // the cursor returns.
            title = titles[bookId];
            description = context.getString(R.string.prayer_notification_title);
            iconRes = R.drawable.ic_action_prayers;
            iconBackgroundRes = R.drawable.prayers_shape;
        }
        final String titleText = title;

        holder.name.setText(title);
        holder.description.setText(description);
        holder.icon.setImageResource(iconRes);
        holder.iconBackground.setBackgroundResource(iconBackgroundRes);
        holder.moreOptions.setVisibility(View.VISIBLE);

        // Each listener passes the shared cursor, whose position may have moved since binding,
        // together with the id and bookId copied at bind time.
        final View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContentClick(cursor, id, adapterPosition, bookId);
            }
        };

        final View.OnClickListener clickMore = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMoreOptionsClick(cursor, id, adapterPosition, bookId, titleText);
            }
        };

        final View.OnLongClickListener longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onContentLongClick(cursor, id, adapterPosition, bookId, titleText);
                // Returning true consumes the long press, so no click follows.
                return true;
            }
        };

        holder.content.setOnClickListener(click);
        holder.moreOptions.setOnClickListener(clickMore);
        holder.content.setOnLongClickListener(longClick);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.card_view, parent, false);
        return new ReadingViewHolder(v);
    }


    /**
     * Receives row events with the cursor, row id, bound position and bookId; the more-options and
     * long-press callbacks also get the displayed title.
     */
    public interface OnReadingClickListener {
        void onContentClick(Cursor cursor, long id, int position, int bookId);

        void onMoreOptionsClick(Cursor cursor, long id, int position, int bookId, String title);

        void onContentLongClick(Cursor cursor, long id, int position, int bookId, String title);
    }

}
