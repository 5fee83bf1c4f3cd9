/*
 * Pins how TokenizerFactory.createFor splits text, tracing inputs token by token through nextToken
 * and hasMoreTokens. Each input gets a fresh tokenizer, so no state carries from one case to the
 * next.
 */
package com.valletro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The rules the server formats rest on: empty fields count, the count is the whole count. */
public class TokenizerTest {

    @Test
    public void emptyFieldsAreTokensAndTheCountStaysWhole() {
        Tokenizer t = TokenizerFactory.createFor("a;;b;", ";");
        // a;;b; has three delimiters and so four fields, the last one empty after the trailing
        // semicolon.
        assertEquals(4, t.countTokens());
        assertEquals("a", t.nextToken());
        assertEquals("", t.nextToken());
        assertEquals(4, t.countTokens());
        assertEquals("b", t.nextToken());
        assertEquals("", t.nextToken());
        assertFalse(t.hasMoreTokens());
        assertEquals(0, TokenizerFactory.createFor("", "|").countTokens());
    }

    @Test
    public void aLongerDelimiterSplitsAtTheWholeString() {
        // The lone underscore inside x_y is not a split point; only the double underscore splits,
        // which gives two tokens.
        Tokenizer t = TokenizerFactory.createFor("x_y__oadest=z", "__");
        assertEquals(2, t.countTokens());
        assertEquals("x_y", t.nextToken());
        assertEquals("oadest=z", t.nextToken());
    }
}
