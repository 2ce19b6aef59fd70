/*
 * Robolectric tests for the news list and article, the video list and the feedback form, all run
 * against the replacement server started through TestSupport. Static Constants flags are reset
 * before each test because the screens read and write them and their values carry from one test to
 * the next. Helpers wait for asynchronous loads to fill lists or show dialogs before the tests
 * read the views. Several tests stop the server to check that the offline paths offer a retry
 * dialog or fall back to a copy kept in shared preferences, and restart it so the retry can
 * succeed.
 */
package com.pellezo.hamrohospital;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.NewsAdapter;
import com.pellezo.hamrohospital.model.NewsArray;
import com.pellezo.hamrohospital.video.VideoMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News and an article, videos and feedback against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    @Before
    public void setUp() {
        // The flags below are static, so values left behind by an earlier test would otherwise
        // change how these screens start.
        TestSupport.startServer();
        // No feedback message is pending, so the home screen opened in the feedback test shows
        // only the message that test creates.
        Constants.check_feedback = false;
        Constants.status_info = null;
        // The home screen: no language change, first aid or location request of its own.
        Constants.check_language = false;
        Constants.check_load_firstaid = false;
        Constants.location_request = true;
    }

    @After
    public void tearDown() {
        // Repeats the start from setUp, because several tests stop the server partway through and
        // the next test must find it running.
        TestSupport.startServer();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the adapter holds the expected row count and row 0 has a view holder, so the
     * rows are both loaded and laid out before the caller reads their text.
     */
    private static RecyclerView newsList(Activity a, int rows) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.news_list);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == rows && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    private static String rowText(RecyclerView list, int pos, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(pos).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the most recent dialog that is showing and contains a try again button, then
     * returns it so the caller can click that button.
     */
    private static Dialog retryDialog() {
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_try_again) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newsListsTheArticlesAndKeepsThem() {
        Activity a = Robolectric.buildActivity(NewsMain.class).setup().get();
        RecyclerView list = newsList(a, 4);
        assertEquals("Free health camp in Gorkha this week", rowText(list, 0, R.id.title));
        assertEquals("2026-03-02", rowText(list, 0, R.id.date1).trim());
        assertEquals("Doctors from five hospitals will run a free health camp in Gorkha Bazaar.", rowText(list, 0, R.id.content));
        // The whole list is also written to shared preferences under "news", which the offline
        // test later reads back.
        assertTrue(a.getSharedPreferences(Constants.myFile, 0).getString("news", "").contains("Dengue cases rise"));
    }

    @Test
    public void aRecycledNewsRowShowsItsCardAgain() {
        // Two articles whose titles also serve as their content; the adapter's last argument
        // equals the first title.
        ArrayList<NewsArray> news = new ArrayList<>();
        for (String title : new String[]{"Read", "Next"}) {
            news.add(new NewsArray(title, null, "2026-03-02 10:00", "", "", title));
        }
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView.Adapter adapter = new NewsAdapter(context, news, "Read");
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(context), 0);
        adapter.bindViewHolder(row, 0);
        // The same holder is bound to row 0 and then to row 1, so anything the first bind hid must
        // be shown again by the second.
        adapter.bindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.btn_click).getVisibility());
    }

    @Test
    public void articleShowsItsContentSharesItsLinkAndKeepsTheTextSize() {
        Activity news = Robolectric.buildActivity(NewsMain.class).setup().get();
        // Tapping the first row's button starts the article screen; that intent is passed on so
        // the article opens as it would from the list.
        newsList(news, 4).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_click).performClick();
        Intent next = shadowOf(news).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(NewsDetail.class, next).setup().get();
        TestSupport.waitFor(() -> a.findViewById(R.id.action_txtsize) != null);
        assertEquals("Free health camp in Gorkha this week", text(a, R.id.title));
        assertEquals("2026-03-02", text(a, R.id.date1).trim());
        WebView content = (WebView) a.findViewById(R.id.content);
        // The article body is loaded into the WebView as HTML data: bold markup is kept and image
        // tags are left out.
        String html = shadowOf(content).getLastLoadData().data;
        assertTrue(html.contains("<b>health camp</b>"));
        assertFalse(html.contains("<img"));
        // Collapsed, the bar shows the title.
        ((AppBarLayout) a.findViewById(R.id.appBarLayout)).setExpanded(false, false);
        CollapsingToolbarLayout bar = (CollapsingToolbarLayout) a.findViewById(R.id.collapse_toolbar);
        // The collapsed bar takes the article title as its own title, which can take a moment
        // after collapsing.
        TestSupport.waitFor(() -> "Free health camp in Gorkha this week".equals(String.valueOf(bar.getTitle())));

        shadowOf(a).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Sharing goes through a chooser, whose EXTRA_INTENT holds the ACTION_SEND intent that
        // carries the article link as its text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://news.example/health/gorkha-health-camp", share.getStringExtra(Intent.EXTRA_TEXT));

        // Text size: "Large" from the popup, kept for the next article.
        shadowOf(a).clickMenuItem(R.id.action_txtsize);
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        // Item 2 of the popup list is the "Large" size, which gives a text zoom of 150 and is
        // stored as "lrg".
        items.performItemClick(items.getChildAt(2), 2, items.getItemIdAtPosition(2));
        // The condition is true at once, so this call only gives the click's queued work its
        // chance to run before the checks.
        TestSupport.waitFor(() -> true);
        assertEquals(150, content.getSettings().getTextZoom());
        assertEquals("lrg", a.getSharedPreferences(Constants.myFile, 0).getString("txt_size", ""));
        // A second article screen built from the same intent starts at zoom 150, so the size is
        // read back from preferences.
        Activity again = Robolectric.buildActivity(NewsDetail.class, next).setup().get();
        assertEquals(150, ((WebView) again.findViewById(R.id.content)).getSettings().getTextZoom());
    }

    /**
     * Searches the popup's view tree depth-first and returns the first ListView it finds, or null
     * if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof test sits in the loop condition, so a view that is not a ViewGroup ends
        // the loop before any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void videosListByTitleAndATapPlaysTheLink() {
        Activity a = Robolectric.buildActivity(VideoMain.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.video_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("How to wash your hands properly", list.getAdapter().getItem(0));
        // Position 1 is tapped with no view; the started intent opens that video's link on the
        // server with ACTION_VIEW.
        list.performItemClick(null, 1, 1);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Constants.server + "/media/videos/cpr_adults.mp4", play.getDataString());
    }

    @Test
    public void feedbackIsPostedStoredAndShownOnTheHomeScreen() {
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.myFile, 0).edit()
                .putString("email", "user@example.com").commit();
        Activity a = Robolectric.buildActivity(Feedback.class).setup().get();
        assertEquals("user@example.com", text(a, R.id.email));
        // The feedback count is taken before submitting, so the check below depends only on this
        // submit.
        int before = ReplacementServer.feedbacks().size();
        ((EditText) a.findViewById(R.id.message)).setText("Please add more hospitals in Pokhara.");
        a.findViewById(R.id.btn_submit).performClick();
        TestSupport.waitFor(() -> a.isFinishing());

        assertEquals(before + 1, ReplacementServer.feedbacks().size());
        JsonObject stored = ReplacementServer.feedbacks().get(before).getAsJsonObject();
        assertEquals("user@example.com", stored.get("email").getAsString());
        assertEquals("Please add more hospitals in Pokhara.", stored.get("message").getAsString());
        // Submitting sets a flag and a status message that the home screen reads on its next
        // start.
        assertTrue(Constants.check_feedback);
        assertEquals("Thank you for your feedback. We will get back to you soon.", Constants.status_info);
        // Building the home screen shows the stored message in an alert dialog and clears the
        // flag, so the message appears only once.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Constants.status_info, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(Constants.check_feedback);
    }

    @Test
    public void feedbackNeedsAMessage() {
        Activity a = Robolectric.buildActivity(Feedback.class).setup().get();
        int before = ReplacementServer.feedbacks().size();
        ((EditText) a.findViewById(R.id.message)).setText("   ");
        a.findViewById(R.id.btn_submit).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(a.getString(R.string.feedback_err_message),
                ((TextInputLayout) a.findViewById(R.id.input_message)).getError().toString());
        assertFalse(a.isFinishing());
        assertEquals(before, ReplacementServer.feedbacks().size());
    }

    @Test
    public void feedbackOffersTryAgainWhenTheServerIsDown() {
        Activity a = Robolectric.buildActivity(Feedback.class).setup().get();
        ((EditText) a.findViewById(R.id.message)).setText("Hello");
        // The server is stopped after the message is typed, so the first submit fails and leads to
        // the retry dialog.
        ReplacementServer.stop();
        a.findViewById(R.id.btn_submit).performClick();
        Dialog dialog = retryDialog();
        TestSupport.startServer();
        dialog.findViewById(R.id.btn_try_again).performClick();
        TestSupport.waitFor(() -> a.isFinishing());
        // Exactly one stored feedback means the restarted server began with no feedback and only
        // the retried submit reached it.
        assertEquals(1, ReplacementServer.feedbacks().size());
    }

    @Test
    public void newsOfflineShowsTheKeptCopyElseTheRetryDialog() {
        ReplacementServer.stop();
        Activity a = Robolectric.buildActivity(NewsMain.class).setup().get();
        // With the server down and no kept copy yet, the news screen offers a retry; after the
        // restart the retry loads the list and keeps a copy.
        Dialog dialog = retryDialog();
        TestSupport.startServer();
        dialog.findViewById(R.id.btn_try_again).performClick();
        newsList(a, 4);

        // Now a copy is kept: offline, the list comes from it and no dialog shows.
        ReplacementServer.stop();
        // Clears the dialogs seen so far, so the check below can only find a dialog opened by the
        // offline screen.
        ShadowDialog.reset();
        Activity offline = Robolectric.buildActivity(NewsMain.class).setup().get();
        RecyclerView list = newsList(offline, 4);
        assertEquals("Free health camp in Gorkha this week", rowText(list, 0, R.id.title));
        Dialog shown = ShadowDialog.getLatestDialog();
        // Either no dialog was opened or it is not showing; the list itself came from the kept
        // copy.
        assertTrue(shown == null || !shown.isShowing());
    }

    @Test
    public void videosOfferTryAgainWhenTheServerIsDown() {
        ReplacementServer.stop();
        // The video screen follows the same path: the server is down at start, a retry dialog
        // appears, and the retry loads all four videos.
        Activity a = Robolectric.buildActivity(VideoMain.class).setup().get();
        Dialog dialog = retryDialog();
        TestSupport.startServer();
        dialog.findViewById(R.id.btn_try_again).performClick();
        ListView list = (ListView) a.findViewById(R.id.video_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 4);
    }
}
