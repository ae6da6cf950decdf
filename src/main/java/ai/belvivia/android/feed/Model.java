/*
 * Holds one string that Gson reads from the JSON "test" field.
 */
package ai.belvivia.android.feed;

import com.google.gson.annotations.SerializedName;

public class Model {
    @SerializedName("test")
    private String data;

    public String getData() {
        return data;
    }
}
