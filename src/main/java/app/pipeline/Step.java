/*
 * A link in a processing chain that can take further links and process any object.
 */
package app.pipeline;

import pipeline.StageException;

public interface Step {

    Step chain(Step step);

    Object process(Object param) throws StageException;
}
