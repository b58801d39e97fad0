/*
 * Tests that data messages handed to the app's Firebase messaging service turn into the right
 * notifications. A generic payload goes to the app's own notification handling, while conversation
 * and chat payloads become messaging-style help notifications with reply and mark-read actions.
 * Before each test a BackendServer with one account is started, the user is signed in, and a
 * HelpApiServer is started with the app's beacon id. The SDK's Koin container is then reset and
 * its preferences are pointed at the help server's URLs. Each test delivers a payload, reads the
 * posted notification back by id, fires its PendingIntents and checks the notification and the
 * server's recorded state.
 */
package com.bridenor.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.bridenor.android.activities.DashboardActivity;
import com.bridenor.android.push.MyFirebaseMessagingService;
import com.bridenor.android.storage.DatabaseUtil;
import com.google.firebase.messaging.RemoteMessage;
import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity;
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity;
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity;
import com.melvinia.beacon.ui.BeaconActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import stubs.helpapi.HelpApiServer;
import stubs.server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Push messages through the app's messaging service: the help SDK's notifications, their actions and taps. */
@RunWith(RobolectricTestRunner.class)
public class HelpPushTest {
    /**
     * Result key that fire uses both for the RemoteInput it declares and for the bundle entry
     * holding the typed text; RemoteInput.addResultsToIntent only copies bundle entries whose key
     * matches a declared input.
     */
    private static final String KEY_REPLY = "com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY";
    /**
     * JUnit builds a new instance for each test, so these fields are read from the application
     * Robolectric set up for that test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager records every posted notification by id, which shown()
     * reads back.
     */
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);
    private BackendServer server;
    private HelpApiServer help;
    /**
     * Intent returned by the sign-in; the chat test launches DashboardActivity from it.
     */
    private Intent dashboard;

    /**
     * Order matters: the backend must be running before the sign-in, and the container reset and
     * URL preferences must be in place before any test reaches the SDK.
     */
    @Before
    public void signInAndPointTheSdkAtTheStandIn() throws Exception {
        // Port 0 lets the server take any free port; server.port() then tells signIn where to
        // connect.
        server = BackendServer.start(0);
        server.store().addAccount("ann", "secret", "ann@mail.example", "Ann Supplies");
        assertNotNull(dashboard = Screens.signIn(server.port(), "ann", "secret"));
        help = HelpApiServer.start(0);
        // Registers the beacon under the id held in the app's beacon_id string, which the chat
        // test also uses to look up the beacon's config.
        help.addBeacon(context.getString(R.string.beacon_id), "Help");
        HelpTest.resetKoin();
        // commit() writes synchronously, so both URLs are stored before any delivery or screen
        // reads the preferences.
        context.getSharedPreferences(Beacon.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("com.melvinia.beacon.API_URL", help.baseUrl())
                .putString("com.melvinia.beacon.CHAT_API_URL", help.chatUrl()).commit();
    }

    @After
    public void stop() {
        // Both servers are started anew for each test, so both are stopped after each one.
        server.stop();
        help.stop();
    }

    /** Hands the message to the app's messaging service as Firebase does. */
    private void deliver(Map<String, String> data) {
        // Each call creates a fresh service and calls onMessageReceived directly; idling the main
        // looper then runs whatever the service posted to the main thread before the assertions
        // look.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        ShadowLooper.idleMainLooper();
    }

    /** Fires a notification action, with the text typed into its reply field if any. */
    private void fire(PendingIntent action, String reply) throws Exception {
        // The fill-in intent stays empty for a null reply, which suits plain actions such as
        // mark-read; with text it carries the RemoteInput results.
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(KEY_REPLY, reply);
        if (reply != null) RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(KEY_REPLY).build()}, typed, results);
        // send merges the fill-in intent into the PendingIntent's own intent before delivering it.
        action.send(context, 0, typed);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the notification posted under id, or null once it has been cancelled; the mark-read
     * checks rely on that null.
     */
    private Notification shown(int id) {
        return Shadows.shadowOf(manager).getNotification(id);
    }

    /**
     * Extracts the MessagingStyle kept in the notification's extras and returns the text of its
     * last message, the newest one shown. It throws if the notification has no messaging style or
     * no messages.
     */
    private static String lastMessage(Notification notification) {
        List<NotificationCompat.MessagingStyle.Message> messages = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification).getMessages();
        return messages.get(messages.size() - 1).getText().toString();
    }

    @Test
    public void otherPushesGoToTheAppsOwnReceiver() throws Exception {
        // The payload carries neither conversationId nor twi_action. It should take the app's own
        // path: exactly one notification is posted and one row is stored in the Notifications
        // table.
        deliver(Map.of("data", new JSONObject().put("alert", "Invoice paid").toString()));
        assertEquals(1, Shadows.shadowOf(manager).size());
        // moveToFirst is false on an empty result, so the && keeps getInt from running on no row;
        // try-with-resources closes the cursor.
        try (Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT COUNT(*) FROM Notifications", null)) {
            assertTrue(c.moveToFirst() && c.getInt(0) == 1);
        }
    }

    @Test
    public void conversationReplyIsShownRepliedToOpenedAndMarkedRead() throws Exception {
        // Stores the customer email in the SDK preferences before delivery, the same address the
        // conversation is created under.
        context.getSharedPreferences(Beacon.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("com.melvinia.beacon.EMAIL", "ann@mail.example").commit();
        String conversation = help.addConversation("ann@mail.example", "Late payment", "A payment is missing.", new byte[]{1});
        // The notification id is the absolute value of the conversation id's String hashCode; the
        // test derives it the same way to find the notification.
        int id = Math.abs(conversation.hashCode());
        deliver(Map.of("conversationId", conversation, "title", "Late payment", "body", "We found it.", "agentName", "Sam"));
        Notification notification = shown(id);
        assertEquals("We found it.", lastMessage(notification));
        // getSavedIntent returns the intent the PendingIntent wraps, so the tap target and its
        // extras are checked without firing it.
        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ConversationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(conversation, tap.getStringExtra(ConversationActivity.EXTRA_CONVERSATION_ID));

        // actions[0] is the reply action. The send completes asynchronously, so the test polls for
        // up to 10000 ms until the reply becomes the notification's newest message.
        fire(notification.actions[0].actionIntent, "It was paid on Monday.");
        assertTrue(Screens.waitFor(() -> "It was paid on Monday.".equals(lastMessage(shown(id))), 10000));
        // addConversation seeds one thread, so the first reply must be the second entry of the
        // conversation's _threads list.
        List<?> threads = (List<?>) help.conversations.stream().filter(c -> c.get("id").equals(conversation)).findFirst().get().get("_threads");
        assertEquals("It was paid on Monday.", ((Map<?, ?>) threads.get(1)).get("body"));
        // a blank reply, and one the server refuses, are not shown as sent
        fire(notification.actions[0].actionIntent, " ");
        // With the conversation gone from the server, the next reply is refused.
        help.conversations.removeIf(c -> c.get("id").equals(conversation));
        fire(notification.actions[0].actionIntent, "Any news?");
        // For 2000 ms the newest message must stay the earlier reply; waitFor returning false
        // means neither the blank nor the refused reply was shown.
        assertFalse(Screens.waitFor(() -> !"It was paid on Monday.".equals(lastMessage(shown(id))), 2000));

        // actions[1] marks the conversation read and cancels the notification.
        fire(notification.actions[1].actionIntent, null);
        assertNull(shown(id));
    }

    @Test
    public void chatNotificationsOpenTheChatAndMarkRead() throws Exception {
        // Same id derivation as for conversations: the absolute hashCode of the chat id.
        int id = Math.abs("chat-1".hashCode());
        // twi_action selects the chat event type; an agent reply carries the chat id, an event id,
        // the body and the agent's display name.
        deliver(Map.of("twi_action", "BEACON_CHAT_AGENT_REPLY", "chatId", "chat-1", "eventId", "e-1", "twi_body", "How can I help?", "agentDisplayName", "Sam"));
        Notification reply = shown(id);
        assertEquals("How can I help?", lastMessage(reply));
        Intent tap = Shadows.shadowOf(reply.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        // The false default makes the assertion fail if the extra is missing as well as if it is
        // false.
        assertTrue(tap.getBooleanExtra(ChatActivity.EXTRA_FROM_NOTIFICATION, false));

        // An ended event for the same chat id replaces the notification under the same id, now
        // titled with the chat-ended string.
        deliver(Map.of("twi_action", "BEACON_CHAT_ENDED", "chatId", "chat-1", "twi_body", "The agent ended the chat"));
        assertEquals(context.getString(R.string.hs_beacon_chat_ended_title), shown(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Uses the action from the earlier reply notification; its PendingIntent still cancels
        // whatever is posted under that id.
        fire(reply.actions[1].actionIntent, null);
        assertNull(shown(id));

        // After the cancellation, an inactivity event posts a new notification under the same id
        // with the inactivity title.
        deliver(Map.of("twi_action", "BEACON_CHAT_INACTIVITY", "chatId", "chat-1", "twi_body", "Still there?"));
        assertEquals(context.getString(R.string.hs_beacon_chat_notification_inactivity_title), shown(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /**
     * Enables chat in the beacon config the server serves, then walks from the dashboard through
     * BeaconActivity and HomeActivity into ChatActivity. A first message creates a chat on the
     * server, and the test answers an agent reply for that chat from the notification.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void chatReplyFromTheNotificationGoesToTheChat() throws Exception {
        ((Map<String, Object>) help.beacons.get(context.getString(R.string.beacon_id)).get("messaging")).put("chatEnabled", true);
        DashboardActivity start = Robolectric.buildActivity(DashboardActivity.class, dashboard).setup().get();
        start.findViewById(R.id.dashboard_beacon_btn).performClick();
        // The intent the help button started, so BeaconActivity is built the way the dashboard
        // launches it.
        Activity beacon = Robolectric.buildActivity(BeaconActivity.class, Screens.nextStarted(start, 0)).setup().get();
        Activity home = Robolectric.buildActivity(HomeActivity.class, HelpTest.nextScreen(beacon)).setup().get();
        HelpTest.shows(home, "Chat");
        ((ViewGroup) home.findViewById(R.id.homeAskChooserView)).getChildAt(0).performClick();
        // With chat enabled, the chooser's first entry leads to the chat screen started from home.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, HelpTest.nextScreen(home)).setup().get();
        HelpTest.shows(chat, "Hi there!");
        ((EditText) chat.findViewById(R.id.chatComposeMessageInput)).setText("Where is my refund?");
        chat.findViewById(R.id.composeSend).performClick();
        // The first message makes the server create a chat; once one exists, the last chat's id is
        // read, and String.valueOf is needed because the map holds Objects.
        assertTrue(Screens.waitFor(() -> !help.chat.chats.isEmpty(), 10000));
        String chatId = String.valueOf(help.chat.lastChat().get("id"));

        deliver(Map.of("twi_action", "BEACON_CHAT_AGENT_REPLY", "chatId", chatId, "eventId", "e-2", "twi_body", "Which invoice?", "agentDisplayName", "Sam"));
        // Finds the agent-reply notification by the chat's derived id and fires its reply action;
        // the wait checks the server received an event with that body.
        fire(shown(Math.abs(chatId.hashCode())).actions[0].actionIntent, "The May one");
        assertTrue(Screens.waitFor(() -> help.chat.events(chatId).stream().anyMatch(e -> "The May one".equals(e.get("body"))), 10000));
    }
}
