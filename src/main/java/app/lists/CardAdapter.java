/*
 * Backs a RecyclerView list whose items are either Long ids or NativeAd objects. Each Long indexes
 * the parallel titles, descriptions, actions and icons arrays, and each NativeAd is shown in an ad
 * layout. getItemViewType gives type 1 to NativeAd items and 0 to everything else, and
 * onCreateViewHolder and onBindViewHolder branch on that type to inflate and fill a CardViewHolder
 * or an AdViewHolder. Card taps, more-options taps and long presses go to the OnCardClickListener,
 * which must be set through setListener before any card is clicked. insertItem and removeItem
 * change the shared items list and notify the view.
 */
package app.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;

import pure.developer.jamau.bible.R;

public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private OnCardClickListener listener;
    /**
     * titles, descriptions, actions and icons are parallel arrays indexed by a card's Long id, so
     * id 3 reads titles[3], descriptions[3], actions[3] and icons[3]; each array must be longer
     * than the largest id in the list.
     */
    private String[] titles;
    private String[] descriptions;
    private String[] actions;
    private int[] icons;
    /**
     * A mix of Long ids and NativeAd objects; the constructor stores the caller's list itself, so
     * insertItem and removeItem change that same list.
     */
    private ArrayList<Object> items;


    public CardAdapter(Context context, ArrayList<Object> items, String titles[], String descriptions[], String actions[],
                       int icons[]) {
        this.context = context;
        this.items = items;
        this.titles = titles;
        this.descriptions = descriptions;
        this.actions = actions;
        this.icons = icons;
    }

    /**
     * Looks up the card_view layout's child views once, so binding only sets text, images and
     * listeners.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public View iconBackground;
        public TextView name;
        public TextView description;
        public TextView action;
        public View content;
        public ImageView moreOptions;

        public CardViewHolder(View cardView) {
            super(cardView);
            icon = itemView.findViewById(R.id.card_view_icon);
            iconBackground = itemView.findViewById(R.id.icon_background);
            name = itemView.findViewById(R.id.name);
            description = itemView.findViewById(R.id.description);
            action = itemView.findViewById(R.id.card_action);
            content = itemView.findViewById(R.id.card_view_content);
            moreOptions = itemView.findViewById(R.id.more_options);
        }
    }

    /**
     * Holds the ad layout and registers its asset views with the NativeAdView once at creation, so
     * populateNativeAd can get them back through the NativeAdView getters.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {

        private final NativeAdView adView;
        private final ImageView icon;
        private final LinearLayout iconBackground;


        public AdViewHolder(View adView) {
            super(adView);
            this.adView = itemView.findViewById(R.id.native_ad_unit);

            iconBackground = this.adView.findViewById(R.id.icon_background);
            icon = this.adView.findViewById(R.id.native_ad_icon);

            /*
             * Register the asset views with the NativeAdView so the
             * Google Mobile Ads SDK can track impressions and clicks
             * for each view.
             */
            this.adView.setHeadlineView(this.adView.findViewById(R.id.native_ad_title));
            this.adView.setAdvertiserView(this.adView.findViewById(R.id.native_ad_social_context));
            this.adView.setBodyView(this.adView.findViewById(R.id.native_ad_body));
            this.adView.setCallToActionView(this.adView.findViewById(R.id.native_ad_call_to_action));
            this.adView.setIconView(this.adView.findViewById(R.id.native_ad_icon));
            this.adView.setPriceView(this.adView.findViewById(R.id.native_ad_price));
            this.adView.setStarRatingView(this.adView.findViewById(R.id.native_ad_stars));
            this.adView.setStoreView(this.adView.findViewById(R.id.native_ad_store));
        }

        public NativeAdView getAdView() {
            return adView;
        }
    }

    /**
     * Copies the ad's assets into the registered views and hides each view whose asset is null.
     * With a non-empty price, the price, star rating and store rows are used and the advertiser
     * row is hidden. With a null or empty price, those three rows are hidden and the advertiser
     * row shows the advertiser, or the body text in its place, with the body row hidden so the
     * text does not appear twice. Visibility is set in both branches because a recycled view keeps
     * whatever the ad bound before it left.
     */
    private void populateNativeAd(NativeAd nativeAd, NativeAdView adView) {

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // Some assets aren't guaranteed to be in every native ad.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.GONE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((TextView) adView.getCallToActionView()).setText(toTitleCase(nativeAd.getCallToAction().toLowerCase()));
        }

        // With no icon, the view keeps what onBindViewHolder set, the ic_help placeholder.
        if (nativeAd.getIcon() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        final String price = nativeAd.getPrice();
        if (price != null && price.length() > 0) {
            adView.getAdvertiserView().setVisibility(View.GONE);
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
                adView.getStarRatingView().setVisibility(View.VISIBLE);
                ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            }

            if (nativeAd.getStore() != null) {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            } else {
                adView.getStoreView().setVisibility(View.GONE);
            }
        } else {
            adView.getPriceView().setVisibility(View.GONE);
            adView.getStarRatingView().setVisibility(View.GONE);
            adView.getStoreView().setVisibility(View.GONE);

            if (nativeAd.getAdvertiser() != null) {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getBody());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
                adView.getBodyView().setVisibility(View.GONE);
            }
        }
        // Hands the ad to the view only after every asset view has been filled, linking this ad to
        // the view.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Title-cases the first character and every character after a Unicode space separator, leaving
     * the rest unchanged; tabs and newlines do not count as spaces. For example, "hello  big
     * world" gives "Hello  Big World", and an empty string gives an empty string.
     */
    public static String toTitleCase(String str) {
        boolean space = true;
        StringBuilder builder = new StringBuilder(str.length());
        for (char ch : str.toCharArray()) {
            if (Character.isSpaceChar(ch))
                space = true;
            else if (space) {
                ch = Character.toTitleCase(ch);
                space = false;
            }
            builder.append(ch);
        }
        return builder.toString();
    }

    /**
     * Data already in the list, by equals, is ignored. A negative position appends to the end and
     * refreshes the whole list; any other position inserts there and must lie between 0 and the
     * current size.
     */
    public void insertItem(int position, Object data) {

        if (items.contains(data))
            return;

        if (position < 0) {
            items.add(data);
            notifyDataSetChanged();

        } else {
            items.add(position, data);
            notifyItemInserted(position);
        }
    }

    public int indexOf(Object data) {
        return items.indexOf(data);
    }

    /**
     * Negative positions, such as indexOf returns for absent data, are ignored; any other position
     * must be a valid list index.
     */
    public void removeItem(int position) {
        if (position < 0)
            return;
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void setListener(OnCardClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (items == null)
            return 0;
        return items.size();
    }

    /**
     * Ads report -1, and a card reports its own Long value, so the list's Long entries double as
     * item ids.
     */
    @Override
    public long getItemId(int position) {

        if (getItemViewType(position) == 1)
            return -1;

        if (items == null)
            return -1;
        else
            return (Long) items.get(position);
    }

    /**
     * Type 1 marks a NativeAd; every other item, including the Long ids, is type 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof NativeAd)
            return 1;
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (getItemViewType(position) != 1) {

            final CardViewHolder holder = (CardViewHolder) viewHolder;

            // The id is read at the holder's adapter position and then used as the index into all
            // four parallel arrays.
            final long id = (long) items.get(holder.getAdapterPosition());
            final String title = titles[((int) id)];
            final String description = descriptions[(int) id];
            final String action = actions[(int) id];
            final int iconRes = icons[(int) id];

            holder.name.setText(title);
            holder.description.setText(description);
            holder.action.setText(action);
            holder.action.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(iconRes);
            holder.iconBackground.setBackgroundResource(R.drawable.info_shape);
            holder.moreOptions.setVisibility(View.VISIBLE);

            // The listeners keep the id and title of this binding but ask the holder for its
            // adapter position when fired, so the reported position reflects inserts and removals
            // made since binding.
            final View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCardClick(id, holder.getAdapterPosition());
                }
            };

            final View.OnClickListener clickMore = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMoreOptionsClick(id, holder.getAdapterPosition(), title);
                }
            };

            final View.OnLongClickListener longClick = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onCardLongClick(id, holder.getAdapterPosition(), title);
                    // Returning true consumes the long press, so no click follows.
                    return true;
                }
            };

            holder.action.setOnClickListener(click);
            holder.content.setOnClickListener(click);
            holder.moreOptions.setOnClickListener(clickMore);
            holder.content.setOnLongClickListener(longClick);
        } else {
            AdViewHolder holder = (AdViewHolder) viewHolder;
            // The shape and the ic_help icon are set before populateNativeAd, which replaces the
            // icon only when the ad has one.
            holder.iconBackground.setBackgroundResource(R.drawable.info_shape);
            holder.icon.setImageResource(R.drawable.ic_help);
            populateNativeAd((NativeAd) items.get(position), holder.getAdView());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 1 inflates the ad layout and any other type inflates the card layout, matching the
        // split in getItemViewType.
        if (viewType != 1) {
            View v = LayoutInflater.from(context).inflate(R.layout.card_view, parent, false);
            return new CardViewHolder(v);

        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.google_native_ad, parent, false);
            return new AdViewHolder(v);
        }
    }

    /**
     * Receives card events with the card's id and its current adapter position; the more-options
     * and long-press callbacks also get the card title.
     */
    public interface OnCardClickListener {
        void onCardClick(long id, int position);

        void onMoreOptionsClick(long id, int position, String title);

        void onCardLongClick(long id, int position, String title);
    }
}
