/*
 * Binds rows of a cursor of books to list items, each showing the book name with an optional bold
 * highlight of a search term, a chapter count, a reading-status badge and a testament header. The
 * adapter reads from one shared cursor, moving it to each bound row and then to the row before it,
 * so after a bind the cursor does not sit on the bound row. swapCursorWithQuery replaces the
 * cursor and search terms together and triggers a full rebind; clicks go to the listener set
 * through setClickListener.
 */
package app.lists;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pure.developer.jamau.bible.R;

public class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private BookClickListener clickListener;
    private Context context;
    private Cursor cursor;
    /**
     * Terms for highlighting; the constructor stores them as given, while swapCursorWithQuery
     * stores them with their first and last characters removed.
     */
    private String[] query;

    public BookListAdapter(Context context, Cursor cursor, String[] query){
        this.context = context;
        this.cursor = cursor;
        this.query = query;
    }

    /**
     * Drops the first and last character of each term, e.g. "\"gen\"" becomes "gen". A null array
     * returns null; each term needs at least two characters, since a shorter one makes substring
     * throw.
     */
    private String[] stripQuotes(String[] query){
        String[] newQuery;
        if (query != null) {
            newQuery = new String[query.length];
        }else{
            return null;
        }

        for(int i=0; i<query.length; i++){
            newQuery[i] = query[i].substring(1,query[i].length()-1);
        }

        return newQuery;
    }

    public void setClickListener(BookClickListener clickListener){
        this.clickListener = clickListener;

    }

    /**
     * Passing the current cursor returns null and leaves the query unchanged. Otherwise the cursor
     * and stripped query are replaced, a full rebind is triggered, and the old cursor is returned
     * unclosed.
     */
    public android.database.Cursor swapCursorWithQuery(android.database.Cursor cursor, String[] query){
        if (this.cursor == cursor) {
            return null;
        }
        android.database.Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        this.query = stripQuotes(query);
        this.notifyDataSetChanged();

        return oldCursor;
    }

    @Override
    public int getItemCount() {
        // A null cursor shows an empty list.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        final int _idCol, bookNameCol, chaptersCol, testamentCol, pageOnCol, totalPagesCol, readingStateCol;
        final long bookID;
        BookViewHolder vh = (BookViewHolder) viewHolder;

        // Indices are looked up by column name on every bind; a missing column gives -1, and the
        // getters below then fail.
        _idCol = cursor.getColumnIndex("_id");
        bookNameCol = cursor.getColumnIndex("Name");
        chaptersCol = cursor.getColumnIndex("Chapters");
        testamentCol = cursor.getColumnIndex("Testament");
        pageOnCol = cursor.getColumnIndex("PageOn");
        totalPagesCol = cursor.getColumnIndex("TotalPages");
        readingStateCol = cursor.getColumnIndex("State");

        // The cursor is shared by all binds, so it must be moved to this row before any value is
        // read.
        cursor.moveToPosition(i);
        bookID = cursor.getLong(_idCol);
        String bookName = cursor.getString(bookNameCol);
        int chapters = cursor.getInt(chaptersCol);
        // Held as doubles so the division below is not integer division.
        double pageOn = cursor.getInt(pageOnCol);
        double totalPages = cursor.getInt(totalPagesCol);
        int readingState = cursor.getInt(readingStateCol);

        String bookInfo = chapters+" "+context.getResources().getString(R.string.chapters);
        // The suffix is appended to the resource string only above one, e.g. 1 gives "1 chapter",
        // 3 gives "3 chapters".
        if(chapters > 1)
            bookInfo += "s";

        // The cast truncates, e.g. pageOn 2 of 3 pages gives 66. With totalPages 0, pageOn 0 gives
        // NaN and so 0, while pageOn above 0 gives Infinity and so Integer.MAX_VALUE, not 100.
        int percentageRead = (int)((pageOn/totalPages)*100);

        // Holders are recycled, so the badge is hidden first and shown only when a state applies;
        // state 1 wins over a 100 percent reading.
        vh.statusLayout.setVisibility(View.GONE);
        if (readingState == 1){
            vh.statusText.setText(context.getResources().getString(R.string.reading_book));
            vh.statusLayout.setVisibility(View.VISIBLE);
            vh.statusIcon.setImageResource(R.drawable.ic_book_in_progress);
        }else if (readingState == 2 || percentageRead==100){
            vh.statusText.setText(context.getResources().getString(R.string.finished_reading));
            vh.statusLayout.setVisibility(View.VISIBLE);
            vh.statusIcon.setImageResource(R.drawable.ic_book_finished);
        }

        int testament = cursor.getInt(testamentCol);

        SpannableString spanString = new SpannableString(bookName);
        // Each term is tried as written and then in sentence case; the first term that matches
        // ends the loop, so only one span is ever added.
        if (query != null) {
            int start = -1;
            int index = 0;
            for(; index< query.length; index++){
                start = bookName.indexOf(query[index]);

                if(start > -1)// There is a match
                    break;

                // Sentence case lower-cases the term and upper-cases its first character, e.g.
                // "JOHN" becomes "John". An empty term never reaches here because indexOf("")
                // returns 0.
                StringBuilder sentenceCase = new StringBuilder(query[index].toLowerCase());
                sentenceCase.setCharAt(0, query[index].toUpperCase().charAt(0));

                start = bookName.indexOf(sentenceCase.toString());
                if (start > -1)// There is a match
                    break;
            }
            Log.v("Query Index ","Start "+start+" Length "+query.length);
            if (start != -1) {// -1 if no query word is in the book name
                // index still points at the term that matched, so the span covers that term's
                // length, e.g. "gen" found as "Gen" in "Genesis" gives span 0 to 3.
                int end = start + query[index].length();
                int highlightColor = context.getResources().getColor(R.color.colorPrimary);
                ColorStateList textColor = new ColorStateList(new int[][]{new int[]{}},new int[]{highlightColor});
                spanString.setSpan(new TextAppearanceSpan(null,Typeface.BOLD,-1,textColor,null),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // The testament header shows only on the first row of each testament; this leaves the
        // cursor on row i-1.
        if(i!=0){
            cursor.moveToPosition(i-1);

            int prevTestament = cursor.getInt(testamentCol);
            if(prevTestament == testament)
                vh.headerText.setVisibility(View.GONE);
            else
                vh.headerText.setVisibility(View.VISIBLE);
        }else{
            vh.headerText.setVisibility(View.VISIBLE);
        }

        vh.bookName.setText(spanString);
        vh.bookDescription.setText(bookInfo);
        String headerString = "";
        // Testament values other than 1 or 2 get an empty header text.
        if(testament==1){
            headerString = context.getResources().getString(R.string.old_testament);
        }else if(testament==2) {
            headerString = context.getResources().getString(R.string.new_testament);
        }
        vh.headerText.setText(headerString);

        // The position comes from getAdapterPosition() at click time, while the cursor sits wherever the
        // most recent bind left it. bookID is fixed at bind.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clickListener must be set before any click, as it is called without a null
                // check.
                clickListener.onBookClick(cursor,viewHolder.getAdapterPosition(),bookID);
            }
        };
            vh.listContainer.setOnClickListener(onClickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.bible_books_list,viewGroup,false);

        return new BookViewHolder(itemView);
    }

    /**
     * Looks up its child views once when created, so binds reuse them.
     */
    public static class BookViewHolder extends RecyclerView.ViewHolder {
        public TextView bookName, bookDescription, statusText, headerText;
        public ImageView statusIcon;
        public LinearLayout statusLayout;
        public View listContainer;

        public BookViewHolder(View itemView){
            super(itemView);
            bookName = itemView.findViewById(R.id.book_name);
            bookDescription = itemView.findViewById(R.id.book_description);
            headerText = itemView.findViewById(R.id.bible_books_header);
            listContainer = itemView.findViewById(R.id.bible_books_list);
            statusIcon = itemView.findViewById(R.id.book_status_icon);
            statusText = itemView.findViewById(R.id.book_status);
            statusLayout = itemView.findViewById(R.id.book_status_layout);
        }
    }

    public interface BookClickListener{
        void onBookClick(Cursor cursor,int position,long id);
    }
}
