/*
 * UI tests of the dashboard's help button and the help SDK's screens, run under Robolectric
 * against a BackendServer and a HelpApiServer that are started once for the whole class. openHelp
 * signs in, clicks the help button and builds each started activity in turn. nextScreen drains
 * started intents until it finds one whose class lies in the SDK's package, and the shows
 * overloads wait up to ten seconds for a text before asserting on it. Because both servers outlive
 * single tests, data a test adds stays for later ones, and a test that removes data puts it back.
 * resetKoin is static so HelpPushTest can call it too.
 */
package com.bridenor.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.bridenor.android.activities.DashboardActivity;
import com.melvinia.beacon.internal.presentation.ui.home.AnswersView;
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity;
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity;
import com.melvinia.beacon.ui.BeaconActivity;
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector;
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity;
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity;
import com.melvinia.beacon.model.BeaconScreens;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.helpapi.HelpApiServer;
import stubs.server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The dashboard's help button and the help SDK's screens against the help API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * Static and shared by all tests, so conversations, ratings and customers added by one test
     * remain visible to the later ones.
     */
    private static BackendServer server;
    private static HelpApiServer help;

    @BeforeClass
    public static void startServers() throws Exception {
        // Port 0 takes any free port; openHelp passes server.port() to the sign-in.
        server = BackendServer.start(0);
        server.store().addAccount("hana", "secret", "hana@mail.example", "Hana Prints");
        help = HelpApiServer.start(8081); // where the string hs_beacon_api_url points
        help.addBeacon("local-beacon", "Bridenor help");
        // Adds custom field 7 with that label and a false flag to the data the help server serves.
        help.addCustomField(7, "Invoice number", false);
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
        help.stop();
    }

    /** Each test's Application gets a fresh help SDK container. */
    @Before
    public void freshSdk() throws Exception {
        resetKoin();
    }

    /** Drops the SDK's container (kept in a static across Robolectric tests) so the next start builds it anew. */
    public static void resetKoin() throws Exception {
        // The container field is looked up by name through reflection because it is not accessible
        // from here; any other fields of the two classes are left alone.
        for (Class<?> c : new Class<?>[]{app.koin.KoinHolder.class, app.koin.KoinHolder.KoinSetup.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals("koinApplication")) {
                    f.setAccessible(true);
                    // closing drops the singletons the (shared) module definitions hold
                    if (f.get(null) != null) ((org.koin.core.KoinApplication) f.get(null)).close();
                    // The field is static, so get and set take a null receiver; once it is null,
                    // the next SDK start finds no container.
                    f.set(null, null);
                }
            }
        }
    }

    /** Signs in, taps the dashboard's help button and follows the launcher to its next screen. */
    private Activity openHelp() {
        // setup() drives the dashboard through create, start and resume, so the help button is
        // live.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, Screens.signIn(server.port(), "hana", "secret")).setup().get();
        dashboard.findViewById(R.id.dashboard_beacon_btn).performClick();
        // The first intent the dashboard started must be the SDK's launcher activity.
        Intent launcher = Screens.nextStarted(dashboard, 0);
        assertEquals(BeaconActivity.class.getName(), launcher.getComponent().getClassName());
        BeaconActivity beacon = Robolectric.buildActivity(BeaconActivity.class, launcher).setup().get();
        Intent next = nextScreen(beacon);
        // When the launcher starts no SDK screen within the wait (as with an unknown beacon), the
        // launcher itself is returned so its error view can be checked.
        return next == null ? beacon : Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    /** The next screen of the help SDK started (the dashboard may start others, e.g. a permission request). */
    static Intent nextScreen(Activity from) {
        // A one-element array lets the lambda hand the found intent out, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> {
            Intent i;
            // Each getNextStartedActivity call removes that intent from the shadow's queue, so
            // intents skipped here are lost to later callers; the loop returns true as soon as an
            // SDK intent is stored.
            while ((i = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().startsWith("com.melvinia")) return (next[0] = i) != null;
            return false;
        }, 10000);
        // Null when no SDK screen was started within 10000 ms.
        return next[0];
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void shows(Activity activity, String text) {
        shows(activity.getWindow().getDecorView(), text);
    }

    private static void shows(Dialog dialog, String text) {
        shows(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Waits first, then asserts separately, so that on a timeout the failure message lists every
     * text found under the root.
     */
    private static void shows(View root, String text) {
        Screens.waitFor(() -> Screens.texts(root).contains(text), 10000);
        assertTrue(text + " not in:\n" + Screens.texts(root), Screens.texts(root).contains(text));
    }

    private static RecyclerView articles(Activity home) {
        return ((AnswersView) home.findViewById(R.id.homeAnswersView)).getList();
    }

    /**
     * onEditorAction with IME_ACTION_SEARCH runs the field's search handling as the keyboard's
     * search key would.
     */
    private static void search(Activity home, String term) {
        EditText field = ((AnswersView) home.findViewById(R.id.homeAnswersView)).getSearchField();
        field.setText(term);
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Depth-first search for the first EditText whose hint equals the text; contentEquals also
     * matches hints that are not Strings. Returns null when none is found.
     */
    private static EditText field(View root, String hint) {
        if (root instanceof EditText && hint.contentEquals(((EditText) root).getHint())) return (EditText) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = field(((ViewGroup) root).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Waits for home to offer "Send a message", clicks the chooser's first entry, then builds the
     * contact form and waits for its message field's label.
     */
    private SendMessageActivity openContactForm(Activity home) {
        shows(home, "Send a message");
        ViewGroup ask = home.findViewById(R.id.homeAskChooserView);
        ask.getChildAt(0).performClick();
        Intent form = nextScreen(home);
        SendMessageActivity activity = Robolectric.buildActivity(SendMessageActivity.class, form).setup().get();
        shows(activity, "How can we help?");
        return activity;
    }

    @Test
    public void helpButtonOpensHomeWithSuggestedArticles() {
        Activity home = openHelp();
        assertTrue(home instanceof HomeActivity);
        shows(home, "Create and send an invoice");
        shows(home, "Answers");
        shows(home, "Send a message");
        shows(home, "Sync between devices");
        // a bright theme colour such as pure green takes dark toolbar text
        assertTrue(app.beacon.ext.ViewExtensionsKt.isLightColor(android.graphics.Color.GREEN));
    }

    @Test
    public void unknownBeaconShowsTheErrorView() {
        help.beacons.remove("local-beacon");
        try {
            Activity launcher = openHelp();
            assertTrue(launcher instanceof BeaconActivity);
            shows(launcher, "server");
        } finally {
            help.addBeacon("local-beacon", "Bridenor help");
        }
    }

    @Test
    public void searchFiltersTheArticlesAndLoadsTheNextPage() {
        Activity home = openHelp();
        shows(home, "Create and send an invoice");
        search(home, "estimate");
        // Searching "estimate" must narrow the list to exactly one article; the visible texts
        // serve as the failure message.
        assertTrue(Screens.texts(home.getWindow().getDecorView()), Screens.waitFor(() -> articles(home).getAdapter().getItemCount() == 1, 10000));
        shows(home, "Turn an estimate into an invoice");
        // A one-letter term matches at least a full page. Scrolling to the page's last item and
        // then 2000 px further must load the following pages until the list holds every article on
        // the server.
        search(home, "a");
        RecyclerView list = articles(home);
        assertTrue(Screens.waitFor(() -> list.getAdapter().getItemCount() >= HelpApiServer.PAGE_SIZE, 10000));
        list.scrollToPosition(HelpApiServer.PAGE_SIZE - 1);
        list.scrollBy(0, 2000);
        assertTrue(Screens.waitFor(() -> list.getAdapter().getItemCount() == help.articles.size(), 10000));
    }

    @Test
    public void searchWithoutMatchesSaysSo() {
        Activity home = openHelp();
        shows(home, "Create and send an invoice");
        // A term that matches no article should bring up the no-results hint.
        search(home, "zebra");
        shows(home, "Try searching a broader term, or");
    }

    @Test
    public void articleOpensAndTakesThumbsUpAndDown() {
        Activity home = openHelp();
        RecyclerView list = articles(home);
        assertTrue(Screens.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null, 10000));
        // Opening the first article shows it in a dialog.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.articleContainer).performClick();
        Dialog article = ShadowDialog.getLatestDialog();
        shows(article, "Create and send an invoice");
        View thanks = article.findViewById(R.id.escalationFeedbackThanks);
        assertEquals(0f, thanks.getAlpha(), 0f); // before a rating, only the question and its buttons
        article.findViewById(R.id.btnPositiveRating).performClick();
        // Ratings are recorded per article id in the order they were sent.
        assertTrue(Screens.waitFor(() -> help.ratings.containsKey("a-invoice"), 10000));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the thanks fade in
        assertTrue(thanks.isShown() && thanks.getAlpha() == 1f);
        article.findViewById(R.id.btnNegativeRating).performClick();
        // The negative rating opens a further dialog, so the test waits until the latest dialog is
        // no longer the article.
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != article, 10000));
        assertEquals(List.of("POSITIVE", "NEGATIVE"), help.ratings.get("a-invoice"));
        // the negative sheet leads on to asking
        ShadowDialog.getLatestDialog().findViewById(R.id.escalationCardTalk).performClick();
        assertEquals(SendMessageActivity.class.getName(), nextScreen(home).getComponent().getClassName());
    }

    @Test
    public void sendMessageCreatesAConversation() {
        Activity home = openHelp();
        SendMessageActivity form = openContactForm(home);
        View root = form.getWindow().getDecorView();
        field(root, "Name").setText("Hana Ito");
        field(root, "Email address").setText("hana@mail.example");
        field(root, "Subject").setText("Invoice totals");
        field(root, "How can we help?").setText("The tax line is missing.");
        form.findViewById(R.id.messageSend).performClick();
        shows(form, "Message sent");
        // The confirmation's top must not lie above the app bar's bottom, so the toolbar does not
        // cover it.
        assertTrue(form.findViewById(R.id.messageSentView).getTop() >= form.findViewById(R.id.appBarLayout).getBottom());
        // The server is shared across tests, so the newest conversation is the last one in the
        // list.
        Map<String, Object> conversation = help.conversations.get(help.conversations.size() - 1);
        assertEquals("hana@mail.example", conversation.get("email"));
        assertEquals("Invoice totals", conversation.get("subject"));
        // the attributes the dashboard set went with the customer
        Map<?, ?> attributes = (Map<?, ?>) help.customers.get("hana@mail.example").get("attributes");
        assertNotNull(attributes.get("uid"));
        assertNotNull(attributes.get("db_id"));
        // back home, the Ask tab offers the previous messages
        form.findViewById(R.id.endedReturnHomeButton).performClick();
        // Delivers RESULT_OK for a SendMessageActivity request to home, as if the form had
        // finished; home should then offer the previous messages.
        org.robolectric.Shadows.shadowOf(home).receiveResult(new Intent(home, SendMessageActivity.class), Activity.RESULT_OK, null);
        shows(home, "Previous messages");
    }

    @Test
    public void missingFieldsAndABadEmailShowTheirMessages() {
        SendMessageActivity form = openContactForm(openHelp());
        View root = form.getWindow().getDecorView();
        // The count is taken before sending because earlier tests may already have added
        // conversations.
        int before = help.conversations.size();
        field(root, "Email address").setText("not-an-address");
        form.findViewById(R.id.messageSend).performClick();
        // A single send reports the bad email and the two empty required fields at once, and the
        // conversation count stays unchanged.
        assertEquals("Please use a valid email address", field(root, "Email address").getError().toString());
        assertEquals("How can we help? is required", field(root, "How can we help?").getError().toString());
        assertEquals("Subject is required", field(root, "Subject").getError().toString());
        assertEquals(before, help.conversations.size());
    }

    @Test
    public void anAttachmentThatCannotBeReadShowsAnAttachmentError() {
        SendMessageActivity form = openContactForm(openHelp());
        form.findViewById(R.id.addAttachment).performClick();
        // The timestamp gives a file name that does not exist, and the file is never created, so
        // reading the picked attachment fails.
        java.io.File gone = new java.io.File(System.getProperty("java.io.tmpdir"), "gone-" + System.nanoTime() + ".pdf");
        // Answers the picker the attach button started with RESULT_OK and a URI of that missing
        // file.
        org.robolectric.Shadows.shadowOf(form).receiveResult(org.robolectric.Shadows.shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(gone)));
        shows(form, "Something went wrong. Please try again."); // not the connection message
    }

    @Test
    @SuppressWarnings("unchecked")
    public void previousMessagesAskTheEmailThenOpenAConversationThatTakesAReply() {
        // A 4×4 PNG gives the seeded attachment real image bytes for the full-screen view to
        // decode.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        help.addConversation("hana@mail.example", "Late payment", "A payment is missing.", png.toByteArray());
        // This is the server's live list of threads, so copies added to it here are served to the
        // app.
        List<Map<String, Object>> threads = (List<Map<String, Object>>) help.conversations.get(help.conversations.size() - 1).get("_threads");
        for (int i = 1; i <= HelpApiServer.PAGE_SIZE; i++) { // the first message lies on the second page
            // Each copy keeps the seeded thread's other fields but gets its own id and body and no
            // attachments; after the loop the list holds PAGE_SIZE + 1 entries.
            Map<String, Object> more = new HashMap<>(threads.get(0));
            more.putAll(Map.of("id", "t" + i, "body", "Follow-up " + i, "attachments", List.of()));
            threads.add(more);
        }
        Activity home = openHelp();
        shows(home, "Create and send an invoice");
        // the launcher's previous-messages route, with the config the home screen loaded
        Intent route = new Intent(home, BeaconActivity.class).putExtra(BeaconActivity.EXTRA_SCREEN,
                new BeaconScreenSelector(BeaconScreens.PREVIOUS_MESSAGES, List.of()));
        // Builds BeaconActivity with the PREVIOUS_MESSAGES selector and follows it to the
        // conversations list the SDK starts.
        Intent next = nextScreen(Robolectric.buildActivity(BeaconActivity.class, route).setup().get());
        ConversationsActivity list = Robolectric.buildActivity(ConversationsActivity.class, next).setup().get();
        EditText email = list.findViewById(R.id.emailPromptEditText);
        // Waits for the email prompt; an incomplete address must be rejected before a valid one
        // loads the list.
        assertTrue(Screens.waitFor(email::isShown, 10000));
        email.setText("hana@");
        list.findViewById(R.id.saveEmailButton).performClick();
        shows(list, "Please use a valid email address");
        email.setText("hana@mail.example");
        list.findViewById(R.id.saveEmailButton).performClick();
        shows(list, "Late payment");
        shows(list, "Received. Waiting for an answer");
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Opening the first row starts the conversation screen.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, nextScreen(list)).setup().get();
        RecyclerView threadRows = conversation.findViewById(R.id.recyclerView);
        // The thread list must load every thread, which takes two pages.
        assertTrue(Screens.waitFor(() -> threadRows.getAdapter().getItemCount() == threads.size(), 10000));
        // Rows are newest first, so the seeded opening message lies at the last position and a new
        // reply lies at position 0.
        threadRows.scrollToPosition(threads.size() - 1);
        shows(conversation, "A payment is missing.");
        // a reply goes to the conversation's threads
        conversation.findViewById(R.id.conversationOpenReplyButton).performClick();
        Dialog reply = conversation.getReplyDialog();
        ((EditText) reply.findViewById(R.id.replyMessage)).setText("It was paid on Monday.");
        reply.findViewById(R.id.messageSend).performClick();
        // The reply is confirmed by a toast.
        assertTrue(Screens.waitFor(() -> "Reply sent".equals(ShadowToast.getTextOfLatestToast()), 10000));
        threadRows.scrollToPosition(0);
        shows(conversation, "It was paid on Monday.");
        // a reply closed unsent stays as a draft
        conversation.findViewById(R.id.conversationOpenReplyButton).performClick();
        ((EditText) conversation.getReplyDialog().findViewById(R.id.replyMessage)).setText("Also the May invoice");
        conversation.getReplyDialog().dismiss();
        // Dismissing the dialog with text in it shows the draft-reply button.
        assertTrue(Screens.waitFor(conversation.findViewById(R.id.conversationOpenDraftReplyButton)::isShown, 10000));
        // the image attachment full screen
        threadRows.scrollToPosition(threads.size() - 1);
        // The attachment's label starts with "attachment-". Clicking it opens a dialog whose
        // ImageView receives a drawable once the PNG is loaded.
        shows(conversation, "attachment-");
        findText(conversation.getWindow().getDecorView(), "attachment-").performClick();
        Dialog image = ShadowDialog.getLatestDialog();
        assertTrue(Screens.waitFor(() -> ((android.widget.ImageView) image.findViewById(R.id.attachmentImage)).getDrawable() != null, 10000));
        // PAGE_SIZE follow-ups, plus the seeded message and the reply.
        assertEquals(HelpApiServer.PAGE_SIZE + 2, threads.size());
    }

    /**
     * Depth-first search for the first TextView whose text starts with the prefix; returns null
     * when none is found.
     */
    private static View findText(View root, String prefix) {
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().startsWith(prefix)) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findText(((ViewGroup) root).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }
}
