package ai.belvivia.android.drea;

import ai.belvivia.android.BelviViaApiClient;
import ai.belvivia.android.R;
import ai.belvivia.android.TestSupport;
import ai.belvivia.android.camera.CameraActivity;
import ai.belvivia.android.camera.CameraActivityTest;
import ai.belvivia.android.feed.FeedActivity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static ai.belvivia.android.TestSupport.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Drea conversation, its face scan through the AI server, Retry and leaving. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DreaFragmentTest {
    private ActivityController<DreaActivity> controller;
    private DreaActivity drea;

    @Before
    public void setUp() throws Exception {
        TestSupport.useServer();
        TestSupport.signIn("ada");
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        feed.findViewById(R.id.drea).performClick();
        // Every start is also listed among those for a result, which the camera steps read next.
        Intent intent = shadowOf(feed).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(DreaActivity.class, intent).setup();
        drea = controller.get();
        pass(30);
    }

    @After
    public void tearDown() {
        System.clearProperty("camera.picture");
    }

    // From the feed's Drea button, "Yes" takes a selfie; its face shape and complexion come back into the chat.
    @Test
    public void yesScansTheSelfieAndThatdBeAllLeaves() throws Exception {
        assertTrue(chat().endsWith("\nWould you like to scan your face?"));
        System.setProperty("camera.picture", TestSupport.picture(400, 300, 0x281E14).getPath());
        tap(R.id.action2, "Yes");
        CameraActivityTest.takePhoto(drea);
        pass(2);
        TestSupport.waitUntil(() -> chat().endsWith("So... What next?"));

        assertTrue(chat(), chat().matches("(?s).*\nYes\n\\[picture]\nCool selfie, lets see\\.\\.\\.\n.*"
                + "\nYour face shape is (heart|oval|round|diamond|oblong|square)\nComplexion is dark\nSo.*"));
        tap(R.id.action1, "That'd be all");
        assertTrue(drea.isFinishing());
    }

    // "No" to the first question leaves the conversation.
    @Test
    public void noLeaves() {
        tap(R.id.action1, "No");
        assertTrue(drea.isFinishing());
    }

    // An unreadable selfie makes the scan fail; Retry sends it again and "Do another one" reopens the camera.
    @Test
    public void retryAfterAFailedScanSendsTheSelfieAgain() throws Exception {
        tap(R.id.action2, "Yes");
        File selfie = File.createTempFile("selfie", ".jpg");
        Files.write(selfie.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        ShadowActivity.IntentForResult camera = shadowOf(drea).getNextStartedActivityForResult();
        shadowOf(drea).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("file_path_arg", selfie.getPath()));
        pass(2);
        TestSupport.waitUntil(() -> chat().endsWith("\nSomething went wrong."));

        tap(R.id.action1, "Retry");
        TestSupport.waitUntil(() -> chat().endsWith("\nSomething went wrong.\nRetry\nSomething went wrong."));
        tap(R.id.action2, "Do another one");
        Intent again = shadowOf(drea).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(again.getBooleanExtra("startedForResult", false));
    }

    // Leaving the camera without a selfie shows the answer buttons again; "Yes" reopens the camera.
    @Test
    public void leavingTheCameraShowsTheButtonsAgain() {
        tap(R.id.action2, "Yes");
        Intent camera = shadowOf(drea).getNextStartedActivityForResult().intent;
        shadowOf(drea).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, drea.findViewById(R.id.action1).getVisibility());
        assertEquals(View.VISIBLE, drea.findViewById(R.id.action2).getVisibility());
        tap(R.id.action2, "Yes");
        assertEquals(CameraActivity.class.getName(),
                shadowOf(drea).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    // A scan that answers after the screen was recreated is dropped by the fragment that left.
    @Test
    public void scanAnsweredAfterRecreationIsDropped() throws Exception {
        tap(R.id.action2, "Yes");
        Intent camera = shadowOf(drea).getNextStartedActivityForResult().intent;
        File selfie = TestSupport.picture(64, 64, 0x281E14);
        shadowOf(drea).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("file_path_arg", selfie.getPath()));
        controller.recreate();
        Dispatcher calls = ((OkHttpClient) BelviViaApiClient.getClient().callFactory()).dispatcher();
        TestSupport.waitUntil(() -> calls.runningCallsCount() == 0);
        TestSupport.idle();
        assertNull(ShadowToast.getLatestToast());
    }

    // A row that showed the thinking indicator gets its bubble back when it shows a line again.
    @Test
    public void reusedThinkingRowGetsItsBubbleBack() {
        RecyclerView list = drea.findViewById(R.id.conversation_recycler_view);
        ConversationAdapter adapter = new ConversationAdapter(new ArrayList<>(Arrays.asList(
                new Conversation("...", Conversation.CONVERSATION_TYPE_DREA),
                new Conversation("Hi", Conversation.CONVERSATION_TYPE_DREA))));
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, Conversation.CONVERSATION_TYPE_DREA);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        assertNotNull(row.itemView.findViewById(R.id.conversation_text).getBackground());
    }

    /** Taps the shown answer button, checking its label, and lets the chat run on. */
    private void tap(int button, String label) {
        TextView view = drea.findViewById(button);
        assertEquals(label, view.getText().toString());
        view.performClick();
        pass(2);
    }

    /** The chat's lines as its rows show them, one a line. */
    private String chat() {
        RecyclerView list = drea.findViewById(R.id.conversation_recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            TextView text = row.itemView.findViewById(R.id.conversation_text);
            lines.append(i > 0 ? "\n" : "").append(text == null ? "[picture]" : text.getText());
        }
        return lines.toString();
    }
}
