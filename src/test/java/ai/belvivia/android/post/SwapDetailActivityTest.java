/*
 * Tests the swap detail screen reached from the profile's Swaps tab. openOwnSwap signs in, writes
 * SwapRoom/swap1 owned by the user, opens the profile through ProfileActivityTest, and builds
 * SwapDetailActivity from the intent that tapping the first swap starts. The score shows as
 * "x/10", which is the yes share of all votes times 10. Tests then click votes or menu items and
 * compare the screen with the stored document.
 */
package ai.belvivia.android.post;

import ai.belvivia.android.R;
import ai.belvivia.android.TestSupport;
import ai.belvivia.android.model.Swap;
import ai.belvivia.android.model.User;
import ai.belvivia.android.profile.ProfileActivityTest;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A swap's detail, opened from the profile's Swaps tab: votes with the score, delete, share. */
@RunWith(RobolectricTestRunner.class)
public class SwapDetailActivityTest {
    /**
     * Set by openOwnSwap; tests read its id afterwards to find it among the voters.
     */
    private User user;

    /** Stores the user's swap (with its score and one voter per letter of yes / no), opens it from the profile. */
    private SwapDetailActivity openOwnSwap(Double score, String yes, String no) throws Exception {
        user = TestSupport.signIn("ada");
        Swap swap = new Swap();
        swap.setId("swap1");
        swap.setUploader("ada");
        swap.setUploaderId(user.getId());
        swap.setImageUrl(Uri.fromFile(TestSupport.picture(64, 64, 0xFF0000)).toString());
        // A null score leaves score and voters unset, which gives an unrated swap.
        if (score != null) {
            swap.setSwapScore(score);
            // split("") gives one voter per letter: "bcd" becomes b, c and d.
            swap.setYesVoters(new ArrayList<>(Arrays.asList(yes.split(""))));
            swap.setNoVoters(new ArrayList<>(Arrays.asList(no.split(""))));
        }
        FirebaseFirestore.getInstance().collection("SwapRoom").document("swap1").set(swap);
        TestSupport.idle();
        // Tab 1 is the Swaps tab.
        Intent intent = ProfileActivityTest.tapFirstItem(ProfileActivityTest.openProfile(), 1);
        SwapDetailActivity detail = Robolectric.buildActivity(SwapDetailActivity.class, intent).setup().get();
        TestSupport.idle();
        return detail;
    }

    // A yes vote shows and stores the yes share of the votes times 10.
    @Test
    public void yesVoteShowsAndStoresScore() throws Exception {
        // One yes out of four votes gives 1/4 × 10 = 2.5; after this user's yes it is 2/5 × 10 =
        // 4.0.
        SwapDetailActivity detail = openOwnSwap(2.5, "a", "bcd");
        TextView score = detail.findViewById(R.id.swap_score);
        assertEquals("2.5/10", score.getText().toString());
        detail.findViewById(R.id.yes_button).performClick();
        TestSupport.idle();
        assertEquals("4.0/10", score.getText().toString());
        Swap swap = TestSupport.stored("SwapRoom", "swap1").toObject(Swap.class);
        assertEquals(4.0, swap.getSwapScore(), 1e-9);
        assertTrue(swap.getYesVoters().contains(user.getId()));
    }

    // Rule: changing the vote to no moves the voter and lowers the score.
    @Test
    public void changedVoteMovesVoterAndScore() throws Exception {
        SwapDetailActivity detail = openOwnSwap(2.5, "a", "bcd");
        detail.findViewById(R.id.yes_button).performClick();
        // Yes and then no leave 1 yes and 4 no, so 1/5 × 10 = 2.0, with the user counted once.
        detail.findViewById(R.id.no_button).performClick();
        TestSupport.idle();
        assertEquals("2.0/10", ((TextView) detail.findViewById(R.id.swap_score)).getText().toString());
        Swap swap = TestSupport.stored("SwapRoom", "swap1").toObject(Swap.class);
        assertEquals(2.0, swap.getSwapScore(), 1e-9);
        assertFalse(swap.getYesVoters().contains(user.getId()));
        assertTrue(swap.getNoVoters().contains(user.getId()));
    }

    // An unrated swap says so, a tap on its image too; delete asks, then removes the swap and closes.
    @Test
    public void deleteRemovesSwap() throws Exception {
        SwapDetailActivity detail = openOwnSwap(null, null, null);
        // On an unrated swap a tap on the image leaves the text at "No ratings yet".
        detail.findViewById(R.id.image).performClick();
        assertEquals("No ratings yet", ((TextView) detail.findViewById(R.id.swap_score)).getText().toString());
        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.delete_post, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Swap deleted successfully", ShadowToast.getTextOfLatestToast());
        assertFalse(TestSupport.stored("SwapRoom", "swap1").exists());
        assertTrue(detail.isFinishing());
    }

    // Opened without a swap, the screen just closes.
    @Test
    public void closesWithoutSwap() {
        // A bundle without a swap inside it.
        Intent intent = new Intent().putExtra("post", new Bundle());
        assertTrue(Robolectric.buildActivity(SwapDetailActivity.class, intent).setup().get().isFinishing());
    }

    // Share hands the swap's picture to the share chooser.
    @Test
    public void shareStartsChooser() throws Exception {
        // Storage is mounted first so that sharing has somewhere to write the picture.
        TestSupport.mountStorage();
        SwapDetailActivity detail = openOwnSwap(null, null, null);
        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.share_post, 0);
        // The chooser starts asynchronously, so this polls until an intent appears.
        TestSupport.waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Swap/IMG_SHARE.jpg"));
    }
}
