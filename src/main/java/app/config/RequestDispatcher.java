package app.config;

/**
 * State shared by the streaming requests and their parser.
 */
public class RequestDispatcher {

    /** Language of the last streaming request (0 English, 1 GB2312, 2 Big5 names). */
    public static int version;
}
