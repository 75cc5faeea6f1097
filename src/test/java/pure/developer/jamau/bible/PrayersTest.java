/*
 * Exercises the Prayers tab of MainActivity under Robolectric and the prayer screen it opens in
 * ReadingsReader. prayersTab opens the tab, and rows builds the texts the list should show, with
 * the native ad after the fourth prayer. row picks a laid-out child by index, so row 5 is the
 * fifth prayer below the ad. A prayer is opened by building ReadingsReader from the intent
 * MainActivity recorded, and pick and option drive its toolbar menu and the options dialog. The
 * tests cover both languages, placing the ad again after a rebuild, a reused ad row's icon, ads
 * turned off, sharing, feedback and the daily reminder.
 */
package pure.developer.jamau.bible;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.lists.MixedCardAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Prayers tab: its list in each language, a prayer opened in ReadingsReader, sharing, feedback, its daily reminder. */
@RunWith(RobolectricTestRunner.class)
public class PrayersTest {

    @Test
    public void prayersListedOpenedAndShared() {
        MainActivity main = prayersTab();
        String[] titles = main.getResources().getStringArray(R.array.prayers_name);
        String[] texts = main.getResources().getStringArray(R.array.prayers_text);
        // The list's texts must equal rows() exactly, so a missing, moved or doubled ad fails just
        // as a missing prayer does.
        assertEquals(rows(main, titles, texts), Screen.texts(main.findViewById(R.id.prayers_recycler_view)));
        assertEquals(Arrays.asList("Prayers", "Tap a prayer to read it. From a prayer you can set a daily reminder.", "Got it"),
                Screen.texts(main.findViewById(R.id.prayers_info_card)));
        // The fifth prayer, below the ad.
        row(main, 5).findViewById(R.id.card_view_content).performClick();
        // The reader is built from the intent MainActivity recorded, so it receives that prayer's
        // title, text and position.
        Activity reader = Robolectric.buildActivity(ReadingsReader.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Screen.settle();
        // The reader shows the title, a blank line, then the text; trim drops any surrounding
        // whitespace.
        assertEquals(titles[4] + "\n\n" + texts[4], ((TextView) reader.findViewById(R.id.readings_text)).getText().toString().trim());
        Menu menu = menu(reader);
        // For a prayer without a reminder only the notification-off item shows, and the on, delete
        // and unsaved items stay hidden.
        assertTrue(menu.findItem(R.id.action_notification_off).isVisible());
        assertFalse(menu.findItem(R.id.action_notification_on).isVisible() || menu.findItem(R.id.action_delete).isVisible()
                || menu.findItem(R.id.action_unsaved).isVisible());
        pick(reader, R.id.action_share);
        Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(titles[4] + "\n\n" + texts[4] + "\nhttps://"));
    }

    /** The list's view set up again, as after a return from the back stack, places its ad again. */
    @Test
    public void viewSetUpAgainPlacesTheAdAgain() {
        MainActivity main = prayersTab();
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment prayers = fragments.findFragmentByTag("prayersFragment");
        // Detaching and then attaching with commitNow destroys and recreates the fragment's view
        // at once, while keeping the same fragment.
        fragments.beginTransaction().detach(prayers).commitNow();
        fragments.beginTransaction().attach(prayers).commitNow();
        Screen.settle();
        // Exact equality means the ad is placed again exactly once, neither lost nor added twice.
        assertEquals(rows(main, main.getResources().getStringArray(R.array.prayers_name), main.getResources().getStringArray(R.array.prayers_text)),
                Screen.texts(main.findViewById(R.id.prayers_recycler_view)));
    }

    /** An ad row reused for an ad without an icon no longer shows the icon of the ad before. */
    @Test
    public void reusedAdRowDropsTheIconOfTheAdBefore() {
        MainActivity main = prayersTab();
        // An adapter with no prayers is enough here, since only the ad row is bound.
        MixedCardAdapter adapter = new MixedCardAdapter(main, new ArrayList<>(), new String[0], new String[0]);
        // View type 1 gives the ad row layout, which holds the icon view.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(main.findViewById(R.id.prayers_recycler_view), 1);
        View icon = holder.itemView.findViewById(R.id.native_ad_icon);
        adapter.addAd(0, ad(new ColorDrawable(Color.RED)));
        // The same holder is bound twice, as a recycled row would be, and the first bind shows the
        // red icon.
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The icon-less ad is also added at index 0, so the second bind of position 0 shows it.
        // That bind must hide the icon view the first bind made visible.
        adapter.addAd(0, ad(null));
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, icon.getVisibility());
    }

    // A native ad with this icon, or none.
    private static NativeAd ad(Drawable icon) {
        // Only the headline and the icon are supplied: the headline is fixed, and getIcon returns
        // null when there is no drawable, otherwise an Image wrapping it.
        return new NativeAd() {
            @Override
            public String getHeadline() {
                return "An ad";
            }

            @Override
            public Image getIcon() {
                return icon == null ? null : new Image() {
                    @Override
                    public Drawable getDrawable() {
                        return icon;
                    }
                };
            }
        };
    }

    @Test
    public void noAdWhileAdsAreOff() {
        RuntimeEnvironment.getApplication().getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE).edit()
                .putBoolean("ShowAds", false).commit();
        MainActivity main = prayersTab();
        List<String> shown = rows(main, main.getResources().getStringArray(R.array.prayers_name), main.getResources().getStringArray(R.array.prayers_text));
        // removeAll drops both ad lines wherever they occur, leaving the prayers' titles and texts
        // in their order.
        shown.removeAll(Arrays.asList("Ad", "Ad of " + main.getString(R.string.native_ad_unit)));
        assertEquals(shown, Screen.texts(main.findViewById(R.id.prayers_recycler_view)));
    }

    @Test
    public void longPressShowsOnlyTheOptionsToShareOrSendFeedback() {
        MainActivity main = prayersTab();
        String[] titles = main.getResources().getStringArray(R.array.prayers_name);
        String[] texts = main.getResources().getStringArray(R.array.prayers_text);
        // A long press opens the options dialog and starts nothing, which the empty
        // started-activity check confirms.
        Screen.longPress(row(main, 1).findViewById(R.id.card_view_content));
        assertNull(shadowOf(main).getNextStartedActivity());
        option(0);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(titles[1] + "\n\n" + texts[1] + "\nhttps://"));
        // The row's more-options button opens the same dialog, this time used for feedback.
        row(main, 1).findViewById(R.id.more_options).performClick();
        Screen.settle();
        option(1);
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        // The feedback mail is a SENDTO to a bare mailto: URI, with a subject naming the prayers.
        assertEquals("Feedback on the prayers", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void dailyPrayerReminderOnAndOff() {
        MainActivity main = prayersTab();
        row(main, 5).findViewById(R.id.card_view_content).performClick();
        Activity reader = Robolectric.buildActivity(ReadingsReader.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Screen.settle();
        // With no reminder set, the notification-off item opens the time picker.
        pick(reader, R.id.action_notification_off);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // An hour from now: today, or tomorrow when that passes midnight.
        Calendar expected = Calendar.getInstance();
        // Adding one hour lets Calendar roll into the next day after 23:00, which matches an alarm
        // the app must place on tomorrow. The seconds are then set to zero.
        expected.add(Calendar.HOUR_OF_DAY, 1);
        expected.set(Calendar.SECOND, 0);
        int hour = expected.get(Calendar.HOUR_OF_DAY), minute = expected.get(Calendar.MINUTE);
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) reader.getSystemService(Context.ALARM_SERVICE));
        // The fifth prayer has position 4, so its alarm uses request code 1004 and carries
        // PrayerPosition 4.
        ShadowAlarmManager.ScheduledAlarm alarm = prayerAlarm(alarms, 1004);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Both times are cut to whole seconds, so the milliseconds left in expected do not matter;
        // for example, a run at 14:20:37.512 gives an expected time of 15:20:00.512.
        assertEquals(expected.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
        ShadowPendingIntent operation = shadowOf(alarm.operation);
        assertEquals(4, operation.getSavedIntent().getIntExtra("PrayerPosition", -1));
        // The toast uses a 12-hour clock, where (hour + 11) % 12 + 1 maps 0 to 12, 13 to 1 and 12
        // to 12, with am below hour 12. For example, hour 0 minute 5 gives 12:05 am, and hour 13
        // minute 7 gives 1:07 pm.
        assertEquals(String.format("Daily reminder set for %d:%02d %s", (hour + 11) % 12 + 1, minute, hour < 12 ? "am" : "pm"),
                ShadowToast.getTextOfLatestToast());
        // Once the reminder is set, the menu swaps to the notification-on item, which turns the
        // reminder off.
        assertTrue(menu(reader).findItem(R.id.action_notification_on).isVisible());
        assertFalse(menu(reader).findItem(R.id.action_notification_off).isVisible());

        pick(reader, R.id.action_notification_on);
        // Turning the reminder off cancels the alarm, so no prayer alarm with request code 1004
        // remains.
        assertNull(prayerAlarm(alarms, 1004));
        assertEquals("Daily reminder turned off", ShadowToast.getTextOfLatestToast());
        assertTrue(menu(reader).findItem(R.id.action_notification_off).isVisible());
        assertFalse(menu(reader).findItem(R.id.action_notification_on).isVisible());
    }

    @Test
    public void spanishPrayersAndTheIntroCardOnceDismissed() {
        RuntimeEnvironment.getApplication().getSharedPreferences("SettingsGeneral", Context.MODE_PRIVATE).edit()
                .putString("LanguageSelected", "español").putString("LanguageToLoad", "Es").commit();
        MainActivity main = prayersTab();
        assertEquals(rows(main, main.getResources().getStringArray(R.array.nombre_de_las_oraciones), main.getResources().getStringArray(R.array.texto_de_las_oraciones)),
                Screen.texts(main.findViewById(R.id.prayers_recycler_view)));
        // Dismissing the intro card hides it, and it stays hidden after leaving the tab and coming
        // back, so the dismissal outlives the fragment's view.
        main.findViewById(R.id.introduction_action).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.prayers_info_card).getVisibility());
        main.findViewById(R.id.bottom_nav_books).performClick();
        Screen.settle();
        main.findViewById(R.id.bottom_nav_prayers).performClick();
        Screen.settle();
        assertEquals(View.GONE, main.findViewById(R.id.prayers_info_card).getVisibility());
    }

    // The prayer alarm set with this request code (the app's readings alarm is set beside it).
    private static ShadowAlarmManager.ScheduledAlarm prayerAlarm(ShadowAlarmManager alarms, int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ShadowPendingIntent operation = shadowOf(alarm.operation);
            // Both the request code and the action must match, because the readings alarm is
            // scheduled as well; the method returns null when no such alarm exists.
            if (operation.getRequestCode() == requestCode && "Prayer_Notification".equals(operation.getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    private static MainActivity prayersTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottom_nav_prayers).performClick();
        // Settling lets the fragment transaction and the list layout finish before callers look up
        // rows.
        Screen.settle();
        return main;
    }

    // The texts the list shows: each prayer's title and text, and the stand-in's native ad (one per five prayers) as the fifth row.
    private static List<String> rows(Activity main, String[] titles, String[] texts) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) rows.addAll(Arrays.asList(titles[i], texts[i]));
        // Index 8 comes after four title-and-text pairs, so the ad's two lines form the fifth row.
        // For example, prayers A to F give A, a, B, b, C, c, D, d, Ad, the ad line, E, e, F, f.
        // With fewer than four prayers, addAll throws.
        rows.addAll(8, Arrays.asList("Ad", "Ad of " + main.getString(R.string.native_ad_unit)));
        return rows;
    }

    private static View row(Activity main, int position) {
        // The index counts laid-out children, not adapter positions, so it follows the list order
        // only while the list is unscrolled.
        return ((RecyclerView) main.findViewById(R.id.prayers_recycler_view)).getChildAt(position);
    }

    // Picks an item of the options dialog shown last.
    private static void option(int index) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first two items are checked before clicking, so a changed order fails here rather
        // than picking the wrong action.
        assertEquals(Arrays.asList("Share", "Send feedback"), Arrays.asList(items.getAdapter().getItem(0), items.getAdapter().getItem(1)));
        shadowOf(items).performItemClick(index);
        Screen.settle();
    }

    private static Menu menu(Activity reader) {
        return ((Toolbar) reader.findViewById(R.id.readings_toolbar)).getMenu();
    }

    // Picks a shown item of the reader's menu.
    private static void pick(Activity reader, int id) {
        // Checking visibility first makes a hidden item fail the test rather than run its action
        // anyway, and performIdentifierAction runs the item's handler as a tap would.
        assertTrue(menu(reader).findItem(id).isVisible());
        menu(reader).performIdentifierAction(id, 0);
        Screen.settle();
    }
}
