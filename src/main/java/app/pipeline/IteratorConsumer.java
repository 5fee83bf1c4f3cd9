/*
 * Drains an iterator by handing each element to consume. Because produce returns null, downstream
 * steps receive null.
 */
package app.pipeline;

import java.util.Iterator;

public abstract class IteratorConsumer<I, O> extends Stage<Iterator<I>, O> {

    @Override
    protected O produce(Iterator<I> it) {
        while (it.hasNext()) {
            consume(it.next());
        }

        return null;
    }

    protected abstract void consume(I input);
}
