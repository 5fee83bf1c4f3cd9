/*
 * Gson-mapped shape of an upload reply. The success flag and errors are kept as raw strings,
 * alongside a list of output entries with their file and URI fields.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * JSON response holding a success flag, the output image notice entries and errors.
 */
public class UploadResponse {

    @SerializedName("successful")
    public String successful;

    @SerializedName("errors")
    public String errors;

    @SerializedName("output")
    public ArrayList<OutputItem> output;

    /**
     * A non-static inner class, so each instance holds a reference to an enclosing UploadResponse.
     */
    public class OutputItem {

        @SerializedName("order")
        public String order;
        @SerializedName("filename")
        public String filename;
        @SerializedName("redirectUri")
        public String redirectUri;
        @SerializedName("imageNoticeId")
        public String imageNoticeId;
        @SerializedName("dataUri")
        public String dataUri;

    }
}
