/*
 * Runs the chained steps over arrays. Each element of an Object[] input goes through the steps
 * separately, and the results come back as an array in the same order. Any other input goes
 * through once.
 */
package app.pipeline;

import pipeline.StageException;

public class ArrayStage extends Stage<Object, Object> {

    @Override
    protected Object processInput(Object input) throws StageException {
        // String[] and other reference arrays match through array covariance, but primitive arrays
        // such as int[] do not and pass through as one value.
        if (input instanceof Object[]) {
            Object[] inputs = (Object[]) input;
            Object[] outputs = new Object[inputs.length];
            int i = 0;
            for (Object value: (Object[]) input) {
                outputs[i++] =runSteps(value);
            }
            return outputs;
        }

        return runSteps(input);
    }

    @Override
    protected Object produce(Object value) {
        return value;
    }
}
