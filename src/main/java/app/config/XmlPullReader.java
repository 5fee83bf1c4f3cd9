package app.config;

import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The pull parser the flat XML readers step through: start tags, text and end tags in document
 * order.
 */
public class XmlPullReader {

    private final XmlPullParser parser;

    public XmlPullReader() throws XmlPullParserException {
        parser = XmlPullParserFactory.newInstance().newPullParser();
    }

    public void setInput(Reader reader) throws XmlPullParserException {
        parser.setInput(reader);
    }

    public int next() throws XmlPullParserException, java.io.IOException {
        return parser.next();
    }

    public String getName() {
        return parser.getName();
    }

    public String getText() {
        return parser.getText();
    }
}
