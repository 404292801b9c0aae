/*
 * Drives the chat screens through Robolectric against the local stub server. Each test logs in,
 * opens the chat list from the side menu and taps a row to open a chat window. It then compares
 * the rendered rows with what the server's API returns. Older pages are fetched by dragging up on
 * the bottom-refresh layout. Staff answers are added with server.stub only after the server
 * reports a subscriber for the parent's email. The chats, open and pullUp helpers each draw a
 * frame before returning, so that row lookups find laid-out children.
 */
package otr.ontrack_parents;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import otr.ontrack_parents.activities.ChatListActivity;
import otr.ontrack_parents.activities.ChatWindowActivity;
import otr.ontrack_parents.entities.Chatcard;
import otr.ontrack_parents.gui.SwipeRefreshLayoutBottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 25: the chats, a chat's older pages, sending, and a staff answer arriving by Pusher. */
public class ChatTest extends AppTestBase {

    @Test
    public void readsPagesSendsAndReceivesMessages() throws Exception {
        Activity main = main();
        Activity chats = chats(main);
        ListView list = chats.findViewById(R.id.lv_chat_list);
        // The sample data holds two chats. Each expected string joins a row's name text and
        // last-message text with a bar, so one assertion checks both.
        assertEquals(2, list.getCount());
        assertEquals("María Torres|Buen fin de semana.", texts(row(list, 0), R.id.tvChatCardName, R.id.tvChatCardLastMessage));
        assertEquals("Patricia Ruiz|Gracias.", texts(row(list, 1), R.id.tvChatCardName, R.id.tvChatCardLastMessage));

        ChatWindowActivity chat = open(chats, 0);
        assertEquals("María Torres", chat.getSupportActionBar().getTitle());
        ListView messages = chat.lvChatMessages;
        // The first page holds 20 messages, with the newest at position 0 and the page's oldest at
        // 19, so older pages are added below.
        assertEquals(20, messages.getCount());
        assertEquals("Buen fin de semana.", text(messages, 0));
        assertEquals("Muchas gracias.", text(messages, 19));

        // A pull away from the list's end is a plain scroll.
        pullUp(chat, 0);
        assertFalse(((SwipeRefreshLayoutBottom) chat.findViewById(R.id.swipe_chat)).isRefreshing());
        assertEquals(20, messages.getCount());
        // Only a pull that starts from the last row asks for the next page: 20 + 5 older messages
        // gives 25, and row 24 is the chat's first message.
        pullUp(chat, messages.getCount() - 1);
        waitFor("the older page", () -> messages.getCount() == 25);
        assertEquals("Buenos días, señor Pérez. Le escribe la monitora de la ruta 1.", text(messages, 24));
        // There is no third page: pulling again only stops the spinner.
        pullUp(chat, messages.getCount() - 1);
        assertFalse(((SwipeRefreshLayoutBottom) chat.findViewById(R.id.swipe_chat)).isRefreshing());
        assertEquals(25, messages.getCount());

        // The sent text appears at position 0 after one frame, the input is emptied, and
        // newestOnServer then reads it back as the email, a colon and the text.
        type(chat, R.id.etChatContent, "Gracias por avisar del simulacro.");
        click(chat, R.id.tvSendChat);
        drawFrame(chat);
        assertEquals("Gracias por avisar del simulacro.", text(messages, 0));
        assertEquals("", text(chat, R.id.etChatContent));
        waitFor("the message on the server", () -> newestOnServer("CC-1").equals(EMAIL + ": Gracias por avisar del simulacro."));

        // The answer is stubbed only once the subscription exists, or it could be pushed before
        // the window listens.
        waitFor("the Pusher subscription", () -> server.hasSubscriber(EMAIL));
        server.stub("message", "CHATCARD", "CC-1", "MESSAGE", "Con gusto, buen día.");
        // 27 = 25 loaded + 1 sent + 1 staff answer.
        waitFor("the staff answer", () -> messages.getCount() == 27);
        drawFrame(chat);
        assertEquals("Con gusto, buen día.", text(messages, 0));
    }

    @Test
    public void aBlankMessageIsNotSent() throws Exception {
        // The second chat starts with 3 messages.
        ChatWindowActivity chat = open(chats(main()), 1);
        type(chat, R.id.etChatContent, "   ");
        click(chat, R.id.tvSendChat);
        // After a second of looper time, the unchanged count and server message show that the
        // spaces-only text was neither listed nor posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, chat.lvChatMessages.getCount());
        assertEquals("padre@example.com: Gracias.", newestOnServer("CC-2"));
    }

    @Test
    public void aStaffAnswerInAnotherChatBecomesThatChatsLastMessage() throws Exception {
        Activity main = main();
        Activity chats = chats(main);
        ChatWindowActivity chat = open(chats, 0);
        waitFor("the Pusher subscription", () -> server.hasSubscriber(EMAIL));
        server.stub("message", "CHATCARD", "CC-2", "MESSAGE", "La reunión se cambió al viernes.");
        // The answer in the other chat changes the list's Chatcard for row 1 in memory, while the
        // open window's first chat keeps its 20 rows and its top message.
        waitFor("the answer", () -> ((Chatcard) ((ListView) chats.findViewById(R.id.lv_chat_list)).getItemAtPosition(1))
                .getLastMessage().equals("La reunión se cambió al viernes."));
        assertEquals(20, chat.lvChatMessages.getCount());
        assertEquals("Buen fin de semana.", text(chat.lvChatMessages, 0));

        close(chat);
        close(chats);
        // Reopening the list from the main screen shows the new last message in the rendered row,
        // so it outlives both closed activities.
        ListView list = chats(main).findViewById(R.id.lv_chat_list);
        assertEquals("Patricia Ruiz|La reunión se cambió al viernes.", texts(row(list, 1), R.id.tvChatCardName, R.id.tvChatCardLastMessage));
    }

    @Test
    public void aChatOpenedAgainGetsEachAnswerOnce() throws Exception {
        Activity chats = chats(main());
        // The first open and close leaves an earlier window behind. The second window must still
        // count the answer once: 20 + 1 = 21, and a third opening shows 21 again.
        close(open(chats, 0));
        ChatWindowActivity chat = open(chats, 0);
        waitFor("the Pusher subscription", () -> server.hasSubscriber(EMAIL));
        server.stub("message", "CHATCARD", "CC-1", "MESSAGE", "Con gusto, buen día.");
        waitFor("the staff answer", () -> chat.lvChatMessages.getCount() == 21);
        close(chat);
        assertEquals(21, open(chats, 0).lvChatMessages.getCount());
    }

    // Helpers

    /** Opens the chats from the side menu and waits for the list. */
    private static Activity chats(Activity main) {
        click(main, R.id.trMessages);
        // Lets 300 ms of posted main-looper work run before leave takes the started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Activity chats = leave(main);
        assertEquals(ChatListActivity.class, chats.getClass());
        ListView list = chats.findViewById(R.id.lv_chat_list);
        // An adapter on the list marks the chats as loaded.
        waitFor("the chats", () -> list.getAdapter() != null);
        drawFrame(chats);
        return chats;
    }

    /** Taps the chat's row and waits for its messages. */
    private static ChatWindowActivity open(Activity chats, int position) {
        ListView list = chats.findViewById(R.id.lv_chat_list);
        // The row's position is also passed as its id.
        list.performItemClick(row(list, position), position, position);
        ChatWindowActivity chat = (ChatWindowActivity) leave(chats);
        waitFor("the messages", () -> chat.lvChatMessages.getAdapter() != null);
        drawFrame(chat);
        return chat;
    }

    /** Scrolls the messages to the given row and drags up on the list by 200 px. */
    private static void pullUp(Activity chat, int row) {
        ListView messages = chat.findViewById(R.id.lvMessages);
        // Selects the row and draws, so the list is scrolled and laid out before the drag starts.
        messages.setSelection(row);
        drawFrame(chat);
        View swipe = chat.findViewById(R.id.swipe_chat);
        long now = SystemClock.uptimeMillis();
        // The finger starts at the horizontal centre, 20 px above the layout's bottom.
        float x = swipe.getWidth() / 2f, y = swipe.getHeight() - 20;
        // Six events 20 ms apart: DOWN at step 0, MOVE at steps 1 to 4 and UP at step 5. Each step
        // is 50 px higher, so the last MOVE is 200 px up and the UP is 250 px up.
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(now, now + i * 20, action, x, y - i * 50, 0);
            swipe.dispatchTouchEvent(event);
            event.recycle();
        }
        // Runs the work the gesture posted, so the refreshing state and list count are current
        // when the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest message of the chat that the server holds, as "sender: text". */
    private String newestOnServer(String chatcard) {
        try {
            // Asks the API for one message of the given chatcard and takes the first message of
            // the first chatcard in the reply.
            JSONObject m = call("ApiMessage/getLastMessages", "TOKEN", appToken(), "QUANTITY", "1", "ID_CHATCARD", chatcard)
                    .getJSONArray("CHATCARDS").getJSONObject(0).getJSONArray("MESSAGE_SENDER_CHATCARDS").getJSONObject(0);
            return m.getString("FK_USER") + ": " + m.getString("MESSAGE");
        } catch (Exception e) {
            // A failed call or a missing JSON key becomes an AssertionError that carries the
            // cause.
            throw new AssertionError(e);
        }
    }

    private static String appToken() {
        // The token is read from the "OnTrackParents" preferences with mode 0 (private), and is
        // null when no token was saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("OnTrackParents", 0).getString("TOKEN", null);
    }

    private static String text(ListView messages, int position) {
        // Each message row is read from its single message-text view.
        return texts(row(messages, position), R.id.tvChatMessageText);
    }
}
