/*
 * Shows the list of prayers in English or Spanish through MixedCardAdapter and, when enabled in
 * settings, mixes native ads into it. onActivityCreated reads the SettingsGeneral preferences,
 * builds the list and its card actions, shows the info card until it is dismissed, and then calls
 * loadAds. loadAds needs the adapter to exist first, because the ad count comes from its item
 * count. onAdLoaded collects each loaded ad in nativeAds, and once the loader stops loading,
 * placeAds inserts them at every fifth position. Card clicks open ReadingsReader, while long
 * clicks and the more-options button offer sharing or emailing feedback.
 */
package app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.lists.MixedCardAdapter;

import pure.developer.jamau.bible.R;
import pure.developer.jamau.bible.ReadingsReader;

public class PrayersFragment extends Fragment {

    public static final String TAG = PrayersFragment.class.getSimpleName();
    MixedCardAdapter adapter;
    /**
     * Read from the ShowAds preference, true when unset; false skips ad loading entirely.
     */
    boolean showAds;
    AdLoader adLoader;
    SharedPreferences sharedPreferences;
    /**
     * Ads from the current request, kept so they can be destroyed before the next request replaces
     * them.
     */
    private final List<NativeAd> nativeAds = new ArrayList<>();

    /**
     * Inserts only when every requested ad has arrived. Positions start at initialPosition - 1 and
     * step by initialPosition, so 5 with 3 ads gives 4, 9 and 14; the loop also stops once a
     * position passes the adapter's current item count.
     */
    private void placeAds(int initialPosition, int numberOfAds) {
        if (nativeAds.size() != numberOfAds) {
            return;
        }
        for (int i = 0, adPosition = initialPosition - 1; i < numberOfAds && adPosition <= adapter.getItemCount(); i++, adPosition += initialPosition) {
            adapter.addAd(adPosition, nativeAds.get(i));
        }
    }

    private void hideInfoCard(View infoCard, View view) {
        infoCard.setVisibility(View.GONE);
        // The stored false keeps the card hidden on later runs of onActivityCreated. apply writes in the
        // background.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("ShowPrayersInfoCard", false);
        editor.apply();
    }

    /**
     * which is the index of the tapped row in the more_options_prayers array: 0 shares the prayer,
     * 1 opens feedback, and any other index does nothing.
     */
    private void onPrayerOptionSelected(String title, String message, DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // Share Prayer
                sharePrayer(title, message);
                break;
            case 1:
                // Send Feedback
                sendFeedback();
                break;
            default:
                // Do nothing.
                break;
        }
    }

    /**
     * numberOfAds is the count requested in loadAds. An ad arriving while getActivity() is null is dropped, and
     * nativeAds can then fall short of numberOfAds, so placeAds places nothing.
     */
    private void onAdLoaded(int numberOfAds, NativeAd nativeAd) {
        if (getActivity() == null) {
            return;
        }
        nativeAds.add(nativeAd);
        // isLoading turns false only after the request has finished, so the ads are placed
        // together after the last one arrives rather than one at a time.
        if (!adLoader.isLoading()) {
            placeAds(5, numberOfAds);
        }
    }

    private void sendFeedback() {
        String[] addresses = {"feedback@mail.example"};
        // ACTION_SENDTO with a mailto: URI limits the chooser to email apps; the address and
        // subject travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // only email apps should handle this
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_prayers));
        // With no email app installed the chooser cannot start, and a short toast reports the
        // error instead.
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.send_with)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), getString(R.string.email_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void showPrayerOptions(String title, String message) {
        if (getActivity() == null) {
            return;
        }
        // Creating the AlertDialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(getActivity().getResources().getStringArray(R.array.more_options_prayers), (dialog, which) -> onPrayerOptionSelected(title, message, dialog, which));
        builder.show();
    }

    private void loadAds() {
        if (getActivity() == null) {
            return;
        }
        // One ad per five items, rounded down: 23 prayers request 4 ads, and fewer than 5 prayers
        // request none.
        int numberOfAds = adapter.getItemCount() / 5;
        // Ads of an earlier setup of the view are destroyed and dropped, so placeAds counts only
        // the ads of this request.
        for (NativeAd oldAd : nativeAds) {
            oldAd.destroy();
        }
        nativeAds.clear();
        adLoader = new AdLoader.Builder(getActivity(), getActivity().getString(R.string.native_ad_unit))
                .forNativeAd(nativeAd -> onAdLoaded(numberOfAds, nativeAd)).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        // A failed ad is only logged. nativeAds then never reaches numberOfAds, so
                        // placeAds inserts none of this request's ads.
                        Log.v(TAG, "Error Loading google Ads, number " + adError);
                    }
                }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
        adLoader.loadAds(new AdRequest.Builder().build(), numberOfAds);
    }

    private void sharePrayer(String title, String message) {
        // The shared text is the title, a blank line, the message and then a fixed store link.
        String prayer = title + "\n\n" + message + "\n" + "https://play.google.com/store/apps/details?id=com.example.app";
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, prayer);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_prayer_with)));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            // Hides any keyboard left open when the fragment becomes visible.
            RecentFragment.hideKeyboard(getActivity());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null) {
            return;
        }
        sharedPreferences = getActivity().getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE);
        showAds = sharedPreferences.getBoolean("ShowAds", true);
        Log.v("Show Ads?", " " + showAds);
        RecyclerView prayersRecyclerView = getActivity().findViewById(R.id.prayers_recycler_view);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        prayersRecyclerView.setHasFixedSize(false);
        prayersRecyclerView.setNestedScrollingEnabled(false);
        // Use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        prayersRecyclerView.setLayoutManager(mLayoutManager);
        String[] titles, messages;
        String defaultLanguage = Locale.getDefault().getDisplayLanguage(); // For Spanish, Locale.getDefault().getDisplayLanguage() returns "español"
        String language = sharedPreferences.getString("LanguageSelected", defaultLanguage);
        // The Spanish arrays are used only when the stored language, or the device display
        // language when none is stored, is exactly "español"; any other value falls back to
        // English.
        if (language.equals("español")) {
            titles = getActivity().getResources().getStringArray(R.array.nombre_de_las_oraciones);
            messages = getActivity().getResources().getStringArray(R.array.texto_de_las_oraciones);
        } else {
            titles = getActivity().getResources().getStringArray(R.array.prayers_name);
            messages = getActivity().getResources().getStringArray(R.array.prayers_text);
        }
        // The list holds the Integer indices 0 to n-1 into titles and messages rather than the
        // strings themselves.
        ArrayList<Object> listWithPrayers = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            listWithPrayers.add(i);
        }
        adapter = new MixedCardAdapter(getActivity(), listWithPrayers, titles, messages);
        prayersRecyclerView.setAdapter(adapter);
        adapter.setActionListener(new MixedCardAdapter.CardActionListener() {
            @Override
            public void onItemLongClick(String title, String message, int position) {
                showPrayerOptions(title, message);
                if (getActivity() != null) {
                    // FLAG_IGNORE_GLOBAL_SETTING makes the long click vibrate even when haptic
                    // feedback is turned off in the system settings.
                    getActivity().getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                }
            }

            @Override
            public void onItemClick(String title, String message, int position) {
                // The reader gets the action Prayer, with the title, the text and the list
                // position as extras.
                Intent prayerIntent = new Intent(getActivity(), ReadingsReader.class);
                prayerIntent.setAction("Prayer");
                prayerIntent.putExtra("PrayerTitle", title);
                prayerIntent.putExtra("PrayerText", message);
                prayerIntent.putExtra("PrayerPosition", position);
                startActivity(prayerIntent);
            }

            @Override
            public void onMoreOptionsClick(String title, String message, int position) {
                showPrayerOptions(title, message);
            }
        });
        ((TextView) getActivity().findViewById(R.id.introduction_name)).setText(R.string.intro_prayers_name);
        ((TextView) getActivity().findViewById(R.id.introduction_description)).setText(R.string.intro_prayers);
        // True until the Got it button stores false, so the card appears on each setup until it is
        // dismissed.
        boolean showInfoCard = sharedPreferences.getBoolean("ShowPrayersInfoCard", true);
        if (showInfoCard) {
            View infoCard = getActivity().findViewById(R.id.prayers_info_card);
            infoCard.setVisibility(View.VISIBLE);
            LinearLayout infoCardBackground = getActivity().findViewById(R.id.icon_background);
            infoCardBackground.setBackgroundResource(R.drawable.prayers_shape);
            ImageView infoCardIcon = getActivity().findViewById(R.id.card_view_icon);
            infoCardIcon.setImageResource(R.drawable.ic_ads_prayers);
            View gotItButton = getActivity().findViewById(R.id.introduction_action);
            gotItButton.setOnClickListener(view -> hideInfoCard(infoCard, view));
        }
        // Ads load after the adapter is set, because loadAds derives the ad count from its item
        // count.
        if (showAds) {
            loadAds();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null) {
            getActivity().setTitle(getResources().getString(R.string.nav_prayers));
        }
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.prayers_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
