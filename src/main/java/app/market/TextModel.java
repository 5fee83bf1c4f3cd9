package app.market;

import app.model3.AbstractModel;

import java.util.ArrayList;

/**
 * Model object holding a text value.
 */
public class TextModel extends AbstractModel {

    private String text = null;
    @SuppressWarnings("unused")
    private ArrayList<String> history = null;

    /**
     * Sets the text of this TextModel object.
     * @param text New text of this model object
     */
    public void setText( String text ) {
        String old = this.text;
        this.text = text;
        // Listeners receive both the previous and the new text under property name "0".
        setObject( "0", old, text );
    }
}
