/*
 * Gson target for the swap reply, mapping the JSON "swap_url" field to swapImageUrl.
 */
package ai.belvivia.android.swap;

import com.google.gson.annotations.SerializedName;

public class SwapResponse {
    @SerializedName("swap_url")
    private String swapImageUrl;

    public String getSwapImageUrl() {
        return swapImageUrl;
    }
}
