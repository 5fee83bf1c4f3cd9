/*
 * Adapts an InputStream into an iterator of models. produce is final, so subclasses supply only
 * readModels.
 */
package app.pipeline;

import java.io.InputStream;
import java.util.Iterator;

public abstract class IteratorStage<M> extends Stage<InputStream, Iterator<M>> {
    @Override
    protected final Iterator<M> produce(InputStream input) {
        return readModels(input);
    }
    protected abstract Iterator<M> readModels(InputStream input);
}
