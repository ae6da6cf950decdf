package ai.belvivia.android.swap;

import ai.belvivia.android.R;
import ai.belvivia.android.TestSupport;
import ai.belvivia.android.model.Swap;
import ai.belvivia.android.model.User;

import android.support.v7.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The swap room of one hair model, opened from the feed row's image, and its votes. */
@RunWith(RobolectricTestRunner.class)
public class SwapRoomTest {

    /** Stores a swap as SwapResultFragment and the votes leave it; each letter of yes / no is a voter. */
    private static void seedSwap(String id, String modelId, Double score, String yes, String no) {
        Swap swap = new Swap();
        swap.setId(id);
        swap.setModelId(modelId);
        swap.setSwapScore(score);
        swap.setYesVoters(new ArrayList<>(Arrays.asList(yes.split(""))));
        swap.setNoVoters(new ArrayList<>(Arrays.asList(no.split(""))));
        FirebaseFirestore.getInstance().collection("SwapRoom").document(id).set(swap);
    }

    // The room lists only this model's swaps, best score first; a yes vote stores the voter and the new score;
    // the voted row's holder, recycled for a row without the user's vote, shows no vote.
    @Test
    public void swapRoomListsByScoreAndStoresYesVote() throws Exception {
        User user = TestSupport.signIn("ada");
        SwapResultTest.seedModel("file:///model.png");
        seedSwap("low", "model1", 2.5, "a", "bcd");
        seedSwap("high", "model1", 8.0, "abcd", "e");
        seedSwap("other", "model2", 9.0, "a", "b");
        TestSupport.idle();

        SwapActivity activity = Robolectric.buildActivity(SwapActivity.class,
                SwapResultTest.tapInFeed(R.id.image, true)).setup().get();
        TestSupport.idle();
        assertNull(activity.getSupportActionBar());
        RecyclerView room = activity.findViewById(R.id.recycler_view);
        room.measure(0, 0);
        room.layout(0, 0, 1000, 4000);
        assertEquals(2, room.getAdapter().getItemCount());
        assertEquals("high", ((SwapRoomAdapter.ViewHolder) room.findViewHolderForAdapterPosition(0)).swap.getId());

        room.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.yes_button).performClick();
        TestSupport.idle();
        Swap low = TestSupport.stored("SwapRoom", "low").toObject(Swap.class);
        assertTrue(low.getYesVoters().contains(user.getId()));
        assertEquals(4.0, low.getSwapScore(), 1e-9);

        SwapRoomAdapter.ViewHolder voted = (SwapRoomAdapter.ViewHolder) room.findViewHolderForAdapterPosition(1);
        room.getAdapter().bindViewHolder(voted, 0);
        assertNotEquals(voted.blueColor, voted.yesButton.getBackgroundTintList().getDefaultColor());
    }

    // Rule: the room the system recreates (a rotation) still lists the model's swaps.
    @Test
    public void recreatedSwapRoomStillListsSwaps() throws Exception {
        TestSupport.signIn("ada");
        SwapResultTest.seedModel("file:///model.png");
        seedSwap("low", "model1", 2.5, "a", "bcd");
        TestSupport.idle();
        ActivityController<SwapActivity> controller = Robolectric.buildActivity(SwapActivity.class,
                SwapResultTest.tapInFeed(R.id.image, true)).setup();
        controller.recreate();
        TestSupport.idle();
        RecyclerView room = controller.get().findViewById(R.id.recycler_view);
        assertEquals(1, room.getAdapter().getItemCount());
    }
}
