/*
 * Exercises the chat screens under Robolectric against the `server` inherited from AppTest, with
 * one user logged in before every test. Each test seeds agent messages on the server, starts
 * ChatActivity through Screens, advances the main looper so requests and their replies run, and
 * then reads the texts on screen. The tests cover paging older messages on scroll, recovering from
 * failed or unreadable replies, sending and refusing to send, and the URL the web-view chat page
 * loads.
 */
package com.norsavio.aerovisionrentacar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.norsavio.aerovisionrentacar.config.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

/**
 * Native graphics mode gives views real measuring and drawing under Robolectric rather than
 * stubbed rendering.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends AppTest {
    /**
     * Runs before each test, so every ChatActivity below is started by a logged-in user.
     */
    @Before
    public void logInMaria() throws Exception {
        logIn("maria.lopez", "Maria2026");
    }

    private ChatActivity start() throws Exception {
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class));
    }

    @Test
    public void showsTheFirstPageThenOlderOnScroll() throws Exception {
        // Ten messages are added and the list then shows exactly 10, yet scrolling later brings
        // more, so the first page holds ten and the server already keeps older messages behind
        // them.
        for (int i = 1; i <= 10; i++) server.addChatMessage("AVS", "1", "AGENT", "Note " + i);
        ChatActivity chat = start();
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        assertEquals(10, list.getAdapter().getItemCount());
        assertTrue(Screens.texts(chat).contains("Note 10"));

        // an unreadable page is asked for again on the next scroll
        server.answerNext("chat-messages", "{}");
        // Scrolling to the last of the 10 rows asks for the next page; because that reply is "{}",
        // the count must stay at 10.
        list.scrollToPosition(9);
        Screens.settle();
        assertEquals(10, list.getAdapter().getItemCount());
        // Going back to the top and down again makes a fresh downward scroll, which repeats the
        // page request; a count above 10 shows the unreadable page was not marked as loaded.
        list.scrollToPosition(0);
        Screens.settle();
        list.scrollToPosition(9);
        Screens.settle();
        assertTrue(list.getAdapter().getItemCount() > 10);
    }

    @Test
    public void afterFailedRequestsTheChatStillShowsAndSends() throws Exception {
        // The first chat-messages reply is null, so the screen opens with its first load failing.
        server.answerNext("chat-messages", null);
        ChatActivity chat = start();
        server.addChatMessage("AVS", "1", "AGENT", "Are you still there?");
        // Ten seconds of looper time lets the screen fetch again, so a message added after start
        // must still appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Screens.settle();
        assertTrue(Screens.texts(chat).contains("Are you still there?"));

        EditText input = chat.findViewById(R.id.txtMessage);
        input.setText("Yes");
        // The send reply is "{}"; the button stays shown and the typed "Yes" is kept, unlike the
        // successful send below, which empties the input.
        server.answerNext("chat-message-send", "{}");
        chat.findViewById(R.id.btnSend).performClick();
        Screens.settle();
        assertTrue(chat.findViewById(R.id.btnSend).isShown());
        assertEquals("Yes", input.getText().toString());
    }

    @Test
    public void sendsAMessageAndSyncsOneFromTheServer() throws Exception {
        ChatActivity chat = start();
        EditText input = chat.findViewById(R.id.txtMessage);
        input.setText("Is the airport shuttle free?");
        chat.findViewById(R.id.btnSend).performClick();
        Screens.settle();
        assertTrue(Screens.texts(chat).contains("Is the airport shuttle free?"));
        // An empty input after a successful send is what separates it from the failed send in the
        // test above.
        assertEquals("", input.getText().toString());

        // This message is added after the screen is running, so only the ten-second idle below can
        // bring it in.
        server.addChatMessage("AVS", "1", "AGENT", "Yes, it runs every 20 minutes.");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Screens.settle();
        assertTrue(Screens.texts(chat).contains("Yes, it runs every 20 minutes."));
        Screens.save(chat, "chat");
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        ChatActivity chat = start();
        // Counts the server's recorded actions before the tap; an equal count afterwards means the
        // empty input sent no request of any kind.
        int requests = server.actions().size();
        chat.findViewById(R.id.btnSend).performClick();
        Screens.settle();
        assertEquals(requests, server.actions().size());
    }

    @Test
    public void theWebViewLoadsTheServersChatPage() throws Exception {
        ChatWebViewActivity page = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ChatWebViewActivity.class));
        // The URL is taken from the WebView shadow's last loaded URL, so no page rendering is
        // involved; it is then fetched directly to check that the server serves the welcome page.
        String url = shadowOf((WebView) page.findViewById(R.id.chatWebView)).getLastLoadedUrl();
        assertEquals(AppConfig.apiUrl + "/web-view?action=chat&providerCode=AVS", url);
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Welcome to Aerovision Rent a Car!"));
        }
    }
}
