package app.model;

import app.json.JsonKey;

import java.util.ArrayList;

/**
 * JSON response holding a success flag, the output image notice entries and errors.
 */
public class UploadResponse {

    /**
     * The success flag is kept as the raw JSON string, not a boolean.
     */
    @JsonKey("successful")
    public String successful;

    @JsonKey("errors")
    public String errors;

    @JsonKey("output")
    public ArrayList<OutputItem> output;

    /**
     * Non-static inner class: each instance holds a reference to an enclosing UploadResponse.
     */
    public class OutputItem {

        @JsonKey("order")
        public String order;
        @JsonKey("filename")
        public String filename;
        @JsonKey("redirectUri")
        public String redirectUri;
        @JsonKey("imageNoticeId")
        public String imageNoticeId;
        @JsonKey("dataUri")
        public String dataUri;

    }
}
