/*
 * Runs the in-app help chat against a local HelpApiServer, signing in through a local
 * BackendServer. It covers starting a chat, agent replies, attachments, the bubble on a recycled
 * image row, ending with a rating, and the e-mail a chat may require. Both servers serve the whole
 * class, and the help server listens on a fixed port. Checks read both the chats and events the
 * help server recorded and the SDK's own chat database. Each test reaches the chat by the same
 * path: dashboard, help screen, home, then the Ask tab's chat choice.
 */
package com.bridenor.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bridenor.android.activities.DashboardActivity;
import com.melvinia.beacon.internal.data.remote.chat.AuthorType;
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus;
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity;
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity;
import com.melvinia.beacon.ui.BeaconActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import stubs.helpapi.HelpApiServer;
import stubs.server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat from the help home's Ask tab against the chat stand-in (HelpApiServer's chat API). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static BackendServer server;
    private static HelpApiServer help;

    @BeforeClass
    public static void startServers() throws Exception {
        server = BackendServer.start(0);
        // The one account every test signs in with.
        server.store().addAccount("hana", "secret", "hana@mail.example", "Hana Prints");
        help = HelpApiServer.start(8081); // where the strings hs_beacon_api_url and hs_beacon_chat_api_url point
        // Registers the beacon with chat. visitorGivesTheEmailTheChatAsksFor edits this same
        // beacon's messaging settings for its own run.
        help.addChatBeacon("local-beacon", "Bridenor help");
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
        help.stop();
    }

    @Before
    public void freshSdk() throws Exception {
        // Resets the SDK's container before each test, ahead of any screen that needs it.
        HelpTest.resetKoin();
    }

    /** Help button, home, then the Ask tab's chat button; the help bot greets. */
    private ChatActivity openChat() {
        // Screens.signIn returns the intent the dashboard is built from, signed in as hana on the
        // local backend.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, Screens.signIn(server.port(), "hana", "secret")).setup().get();
        dashboard.findViewById(R.id.dashboard_beacon_btn).performClick();
        // The help button starts BeaconActivity, which then starts the home screen.
        BeaconActivity beacon = Robolectric.buildActivity(BeaconActivity.class, Screens.nextStarted(dashboard, 0)).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HelpTest.nextScreen(beacon)).setup().get();
        HelpTest.shows(home, "Chat");
        ((ViewGroup) home.findViewById(R.id.homeAskChooserView)).getChildAt(0).performClick();
        // Clicking the first child of the Ask chooser must start ChatActivity, which is built from
        // that intent.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, HelpTest.nextScreen(home)).setup().get();
        HelpTest.shows(chat, "Hi there!");
        return chat;
    }

    private static void say(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chatComposeMessageInput)).setText(text);
        // Sets the compose text and sends it with the send button, the same way the user would.
        chat.findViewById(R.id.composeSend).performClick();
    }

    private static void reachesTheStandIn(int chatsBefore, String message) {
        // Waits up to 10 s for two things: the chat count must exceed the count taken before
        // sending, and the last chat's events must hold an event whose body equals the message.
        // Together they show the first message opened a new chat on the server.
        assertTrue(Screens.waitFor(() -> help.chat.chats.size() > chatsBefore && lastEvents().stream().anyMatch(e -> message.equals(e.get("body"))), 10000));
    }

    /** The first message starts the chat on the stand-in. */
    private ChatActivity startChat(String message) {
        ChatActivity chat = openChat();
        // Counted before sending, so reachesTheStandIn can tell that a new chat appeared.
        int chats = help.chat.chats.size();
        say(chat, message);
        reachesTheStandIn(chats, message);
        return chat;
    }

    private static List<Map<String, Object>> lastEvents() {
        // Events of the most recent chat, looked up by its id turned into a string.
        return help.chat.events(String.valueOf(help.chat.lastChat().get("id")));
    }

    private static String storedStatus(String body) {
        return stored("SELECT status FROM events WHERE body = ?", body);
    }

    private static int greetings() {
        // LIKE with a trailing % matches every stored body that begins with the greeting. COUNT(*)
        // always yields one row, so the parse never sees null.
        return Integer.parseInt(stored("SELECT COUNT(*) FROM events WHERE body LIKE ?", "Hi there!%"));
    }

    /** The first column of the first row the query finds in the chat database, or null. */
    private static String stored(String sql, String... args) {
        // Opens the SDK's chat database read-only on each call; try-with-resources closes both the
        // cursor and the database.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("beacon_chat.db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, args)) {
            // Returns null when the query finds no row.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void firstMessageStartsTheChatAndIsSent() {
        ChatActivity chat = startChat("Where is my May invoice?");
        HelpTest.shows(chat, "Where is my May invoice?");
        HelpTest.shows(chat, "We’ll be with you soon");
        // The message's stored status must reach SENT within 10 s.
        assertTrue(Screens.waitFor(() -> "SENT".equals(storedStatus("Where is my May invoice?")), 10000));
        // reopened while it waits for an agent: the transcript, greeted once
        ChatActivity reopened = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup().get();
        HelpTest.shows(reopened, "Where is my May invoice?");
        // assertFalse over a 3 s poll: the greeting count must never exceed one, so reopening the
        // chat must not store a second greeting.
        assertFalse(Screens.waitFor(() -> greetings() > 1, 3000));
    }

    @Test
    public void agentMessageOnTheServerShowsInTheTranscript() {
        ChatActivity chat = startChat("Hello?");
        // The reply is posted on the server side for the last chat, not through the UI; the screen
        // must pick it up by itself.
        help.chat.postAgentMessage(String.valueOf(help.chat.lastChat().get("id")), "Ann", "Hi Hana, Ann here.");
        HelpTest.shows(chat, "Hi Hana, Ann here.");
        // The header shows the replying agent's name.
        assertTrue(Screens.waitFor(() -> "Ann".contentEquals(((TextView) chat.findViewById(R.id.chatHeaderAssignedAgentName)).getText()), 10000));
        // An agent's message is stored with status RECEIVED, while the customer's own was stored
        // as SENT.
        assertEquals("RECEIVED", storedStatus("Hi Hana, Ann here."));
    }

    @Test
    public void attachmentGoesToTheChat() throws Exception {
        ChatActivity chat = startChat("A receipt follows");
        File receipt = new File(chat.getCacheDir(), "receipt.pdf");
        // A small file in the activity's cache directory, so its file URI can be handed back as
        // the picker's answer.
        Files.write(receipt.toPath(), "%PDF-1.4".getBytes());
        chat.findViewById(R.id.chatAttachmentIcon).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Answers the document picker with the file's URI, as the system picker would.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(receipt)));
        // The server event's attachments must mention the file name.
        assertTrue(Screens.waitFor(() -> lastEvents().stream().anyMatch(e -> e.get("attachments").toString().contains("receipt.pdf")), 10000));
        HelpTest.shows(chat, "receipt.pdf");
    }

    @Test
    public void aSentImageShownWhereAFailedOneWasHasTheSentBubble() {
        ChatActivity chat = openChat();
        // Inflated with no parent, only to give the view holder a row to bind.
        android.view.View row = android.view.LayoutInflater.from(chat).inflate(R.layout.hs_beacon_chat_item_customer_attachment_image, null);
        // The callbacks return Unit.INSTANCE because Kotlin function types called from Java must
        // return Unit.
        chat.items.CustomerImageAttachmentViewHolder holder = new chat.items.CustomerImageAttachmentViewHolder(row, item -> kotlin.Unit.INSTANCE, (item, view) -> kotlin.Unit.INSTANCE);
        chat.model.Agent you = new chat.model.Agent(null, AuthorType.customer, "Hana", "H", null);
        for (ChatEventStatus status : new ChatEventStatus[] {ChatEventStatus.FAILED, ChatEventStatus.SENT}) // the holder recycled
            holder.bind(new chat.model.AttachmentChatItem("a1", "e1", status, you, "receipt.png", "", 4, "image/png", null, false, false, null, null, false));
        // getCreatedFromResId gives the drawable resource the bubble background was loaded from.
        // After binding SENT over FAILED, either customer bubble drawable passes and any other
        // fails.
        int bubble = shadowOf(row.findViewById(R.id.chatItemBubble).getBackground()).getCreatedFromResId();
        assertTrue(bubble == R.drawable.hs_beacon_customer_chat_normal_bubble_bg || bubble == R.drawable.hs_beacon_customer_chat_initial_bubble_bg);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void endingTheChatTakesARating() {
        ChatActivity chat = startChat("Thanks for the help");
        // The server's own map for this chat. The test reads later changes, such as _closed and
        // _ratings, through this same map.
        Map<String, Object> started = help.chat.lastChat();
        help.chat.postAgentMessage(String.valueOf(started.get("id")), "Ann", "Glad to help.");
        HelpTest.shows(chat, "Glad to help.");
        chat.findViewById(R.id.chatHeaderExit).performClick();
        // The exit button shows a dialog, and its endChat view confirms ending the chat.
        ShadowDialog.getLatestDialog().findViewById(R.id.endChat).performClick();
        // Polls the chat map until the server marks it closed.
        assertTrue(Screens.waitFor(() -> Boolean.TRUE.equals(started.get("_closed")), 10000));
        // The rating prompt names the agent who replied.
        HelpTest.shows(chat, "How was your chat with Ann?");
        chat.findViewById(R.id.chatRatingPositive).performClick();
        ((EditText) chat.findViewById(R.id.chatRatingFeedbackEditMode)).setText("Quick and kind");
        chat.findViewById(R.id.chatRatingDone).performClick();
        // The list is read once, after the chat closed. The wait below relies on this same list
        // filling in when the rating arrives.
        List<Map<String, Object>> ratings = (List<Map<String, Object>>) started.get("_ratings");
        assertTrue(Screens.waitFor(() -> !ratings.isEmpty(), 10000));
        // The positive rating must arrive with code 1, and the typed feedback as its comments.
        assertEquals(1, ((Number) ratings.get(0).get("code")).intValue());
        assertEquals("Quick and kind", ratings.get(0).get("comments"));
        chat.findViewById(R.id.ratingConfirmationButton).performClick();
        // The confirmation button ends the chat screen.
        assertTrue(Screens.waitFor(chat::isFinishing, 10000));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void visitorGivesTheEmailTheChatAsksFor() {
        Map<String, Object> messaging = (Map<String, Object>) help.beacons.get("local-beacon").get("messaging");
        // Mutates the shared beacon's config, which the server uses for the chat opened below. The
        // finally block removes the key so later tests see the beacon as before.
        messaging.put("chat", Map.of("requireEmail", true));
        try {
            ChatActivity chat = openChat();
            int chats = help.chat.chats.size();
            say(chat, "Can I export to CSV?");
            // With an e-mail required, the first message gets this prompt from the chat instead of
            // going straight to the server.
            HelpTest.shows(chat, "Got it. Real quick");
            say(chat, "hana@");
            EditText input = chat.findViewById(R.id.chatComposeMessageInput);
            // hana@ is incomplete, so the input field gets an error instead of the address being
            // accepted.
            assertTrue(Screens.waitFor(() -> input.getError() != null, 10000));
            assertEquals("Please use a valid email address", input.getError().toString());
            say(chat, "hana@mail.example");
            // Only after a valid address does the first message reach the server.
            reachesTheStandIn(chats, "Can I export to CSV?");
            // The given address becomes the chat customer's displayName on the server.
            assertEquals("hana@mail.example", ((Map<?, ?>) help.chat.lastChat().get("customer")).get("displayName"));
        } finally {
            messaging.remove("chat");
        }
    }
}
