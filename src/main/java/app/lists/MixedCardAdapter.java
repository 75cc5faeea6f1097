/*
 * Shows one list that mixes text cards and native ads, both kept in a single ArrayList of objects.
 * Integer entries are indexes into the parallel titles and descriptions arrays; NativeAd entries
 * are ads. getItemViewType tells them apart. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder either fills a card and wires its taps to the CardActionListener or hands the
 * ad to bindNativeAd. addAd inserts ads into the same list, so the cards after it move to new
 * positions while their Integer still names the same title.
 */
package app.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;

import pure.developer.jamau.bible.R;

public class MixedCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Held by reference: changes the caller makes to this list show only after a matching notify
     * call.
     */
    private ArrayList<Object> items;
    private String[] titles;
    private String[] descriptions;

    private CardActionListener actionListener;

    //Constructor
    public MixedCardAdapter(Context context, ArrayList<Object> items, String[] titles, String[] descriptions) {
        this.context = context;
        this.items = items;
        this.titles = titles;
        this.descriptions = descriptions;
    }

    public interface CardActionListener {
        void onItemLongClick(String title, String description, int index);

        void onItemClick(String title, String description, int index);

        void onMoreOptionsClick(String title, String description, int index);
    }

    /**
     * Fills every asset view that NativeAdHolder registered, and sets the visibility of each one
     * on every call, because holders are recycled and one ad must not show another's leftovers.
     */
    private void bindNativeAd(final NativeAd nativeAd, NativeAdView view) {
        //Declare text
        ((TextView) view.getHeadlineView()).setText(nativeAd.getHeadline());

        //Set body
        if (nativeAd.getBody() == null) {
            view.getBodyView().setVisibility(View.GONE);
        } else {
            view.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) view.getBodyView()).setText(nativeAd.getBody());
        }

        //Set the call to action
        if (nativeAd.getCallToAction() == null) {
            view.getCallToActionView().setVisibility(View.GONE);
        } else {
            view.getCallToActionView().setVisibility(View.VISIBLE);
            // The call to action is lowercased, then each word is capitalized: "INSTALL NOW"
            // becomes "install now" and then "Install Now".
            String action = nativeAd.getCallToAction().toLowerCase();
            action = capitalizeWords(action);
            ((TextView) view.getCallToActionView()).setText(action);
        }

        //Set the icon
        if (nativeAd.getIcon() != null) {
            ((ImageView) view.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            // Visible only when an icon exists. Without one, the icon view is hidden, so a reused
            // holder does not show the previous ad's icon.
            view.getIconView().setVisibility(View.VISIBLE);
        } else {
            view.getIconView().setVisibility(View.GONE);
        }

        String price = nativeAd.getPrice();
        // With no price, the price, rating and store views are hidden and the advertiser line is
        // shown. If the advertiser is also missing, the body text moves into that line and the
        // body view is hidden, so it is not shown twice.
        if (price == null || price.length() <= 0) {
            view.getPriceView().setVisibility(View.GONE);
            view.getStarRatingView().setVisibility(View.GONE);
            view.getStoreView().setVisibility(View.GONE);
            if (nativeAd.getAdvertiser() == null) {
                ((TextView) view.getAdvertiserView()).setText(nativeAd.getBody());
                view.getAdvertiserView().setVisibility(View.VISIBLE);
                view.getBodyView().setVisibility(View.GONE);
            } else {
                ((TextView) view.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                view.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        } else {
            // With a price, the advertiser line gives way to the price, plus the rating and store
            // when the ad has them.
            view.getAdvertiserView().setVisibility(View.GONE);
            view.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) view.getPriceView()).setText(nativeAd.getPrice());
            if (nativeAd.getStarRating() == null) {
                view.getStarRatingView().setVisibility(View.GONE);
            } else {
                view.getStarRatingView().setVisibility(View.VISIBLE);
                ((RatingBar) view.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            }

            if (nativeAd.getStore() != null) {
                view.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) view.getStoreView()).setText(nativeAd.getStore());
            } else {
                view.getStoreView().setVisibility(View.GONE);
            }
        }

        // Runs after all assets are filled in, linking this ad to the view whose asset views were
        // registered.
        view.setNativeAd(nativeAd);
    }

    /**
     * Title-cases the first character after each space character and leaves the rest as they are:
     * "get the app" gives "Get The App". An empty string gives an empty string, and a tab does not
     * start a new word, since isSpaceChar does not count it.
     */
    public static String capitalizeWords(String data) {
        StringBuilder builder = new StringBuilder(data.length());
        boolean next = true;

        for (char c : data.toCharArray()) {
            if (Character.isSpaceChar(c)) {
                next = true;
            } else if (next) {
                c = Character.toTitleCase(c);
                next = false;
            }

            builder.append(c);
        }

        return builder.toString();
    }

    public void addAd(int position, NativeAd nativeAd) {
        // Null ads are ignored. An ad already in the list, as found by contains, is not added
        // again.
        if (nativeAd == null) {
            return;
        }

        if (items.contains(nativeAd)) {
            return;
        }

        // The position must be between 0 and the list size, or add throws
        // IndexOutOfBoundsException.
        items.add(position, nativeAd);
        notifyItemInserted(position);
    }

    //Click Listener Setter
    public void setActionListener(CardActionListener actionListener) {
        this.actionListener = actionListener;
    }

    //Adapter Override Methods
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks an ad and 0 a card; onCreateViewHolder maps 0 to a card and any other type to an
        // ad layout.
        if (items.get(position) instanceof NativeAd) {
            return 1;
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != 1) {
            CardViewHolder cardHolder = (CardViewHolder) holder;

            // The entry is unboxed to an int and used as the array index, so an entry of 3 shows
            // titles[3] and descriptions[3].
            final String title = titles[((int) items.get(holder.getAdapterPosition()))];
            final String description = descriptions[((int) items.get(holder.getAdapterPosition()))];

            cardHolder.name.setText(title);
            cardHolder.description.setMaxLines(2);
            cardHolder.description.setText(description);
            cardHolder.icon.setImageResource(R.drawable.ic_action_prayers);
            cardHolder.iconBackground.setBackgroundResource(R.drawable.prayers_shape);
            cardHolder.moreOptions.setVisibility(View.VISIBLE);

            //Create onClick Listener
            View.OnClickListener contentClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The index is read again at tap time through the holder's current position,
                    // so after an ad is inserted the callback still gets this card's own array
                    // index.
                    actionListener.onItemClick(title, description, ((int) items.get(holder.getAdapterPosition())));

                }
            };

            //Create onClick Listeners
            View.OnClickListener moreOptionsClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    actionListener.onMoreOptionsClick(title, description, ((int) items.get(holder.getAdapterPosition())));
                }
            };

            //Create onClick Listeners
            View.OnLongClickListener contentLongClickListener = new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    actionListener.onItemLongClick(title, description, ((int) items.get(holder.getAdapterPosition())));

                    // Returning true consumes the long click, so no click follows.
                    return true;
                }
            };

            //Set onClick Listener
            cardHolder.content.setOnClickListener(contentClickListener);
            cardHolder.moreOptions.setOnClickListener(moreOptionsClickListener);
            cardHolder.content.setOnLongClickListener(contentLongClickListener);

        } else {
            // Type 1 means this entry is a NativeAd, so the cast holds.
            NativeAd nativeAd = (NativeAd) items.get(position);
            NativeAdView adView = ((NativeAdHolder) holder).getAdView();

            bindNativeAd(nativeAd, adView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Case 0 is the text card; default covers the ad type.
        switch (viewType) {
            case 0:
                //Declare the card view
                View view = LayoutInflater.from(context).inflate(R.layout.card_view, parent, false);

                return new CardViewHolder(view);

            default:
                //Declare the native ad view
                view = LayoutInflater.from(context).inflate(R.layout.google_native_ad, parent, false);

                return new NativeAdHolder(view);
        }
    }

    //View Holder
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        /**
         * Card child views are looked up once and reused on every bind.
         */
        public ImageView icon, moreOptions;
        public TextView name, description;
        public View content, iconBackground;

        public CardViewHolder(View v) {
            super(v);

            icon = v.findViewById(R.id.card_view_icon);
            iconBackground = v.findViewById(R.id.icon_background);
            name = v.findViewById(R.id.name);
            description = v.findViewById(R.id.description);
            content = v.findViewById(R.id.card_view_content);
            moreOptions = v.findViewById(R.id.more_options);
        }
    }

    /**
     * Registers each asset view with the NativeAdView once per holder, so bindNativeAd only has to
     * fill them in.
     */
    public static class NativeAdHolder extends RecyclerView.ViewHolder {
        private NativeAdView adView;

        public NativeAdHolder(View v) {
            super(v);

            this.adView = v.findViewById(R.id.native_ad_unit);
            this.adView.setHeadlineView(adView.findViewById(R.id.native_ad_title));
            this.adView.setAdvertiserView(adView.findViewById(R.id.native_ad_social_context));
            this.adView.setBodyView(adView.findViewById(R.id.native_ad_body));
            this.adView.setCallToActionView(adView.findViewById(R.id.native_ad_call_to_action));
            this.adView.setIconView(adView.findViewById(R.id.native_ad_icon));
            this.adView.setPriceView(adView.findViewById(R.id.native_ad_price));
            this.adView.setStarRatingView(adView.findViewById(R.id.native_ad_stars));
            this.adView.setStoreView(adView.findViewById(R.id.native_ad_store));
        }

        public NativeAdView getAdView() {
            return adView;
        }
    }
}
