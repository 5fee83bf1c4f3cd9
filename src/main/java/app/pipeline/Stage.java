/*
 * Base stage of a chain. process sends null to defaultOutput, TaskRecord control records to
 * onRecord and anything else to processInput, then passes each result to the chained steps.
 * Control records therefore travel down the chain alongside data.
 */
package app.pipeline;

import pipeline.StageException;

import java.util.ArrayList;
import java.util.List;

public abstract class Stage<I, O> implements Step {

    private List<Step> steps;

    private int specId;

    @Override
    public Step chain(Step step) {
        if (steps == null) {
            steps = new ArrayList<Step>();
        }
        steps.add(step);
        return step;
    }

    @Override
    public final Object process(Object input) throws StageException {
        if (input == null) {
            return runSteps(defaultOutput());
        }

        if (input instanceof TaskRecord) {
            return runSteps(onRecord((TaskRecord)input));
        }

        try {
            // The cast is unchecked under erasure, so a wrong type shows up as a
            // ClassCastException where the value is first used as I. It is then turned into a
            // StageException.
            return processInput((I) input);
        }
        catch (ClassCastException ex) {
            ex.printStackTrace();
            throw new StageException("Incorrect input type: " + ex.getMessage());
        }
    }

    protected Object runSteps(Object input) throws StageException {
        if (steps == null || steps.size() == 0) {
            return input;
        }

        Object result = null;
        // Every step receives the same input, not the previous step's output, and only the last
        // step's result is returned.
        for (Step step : steps) {
            result = step.process(input);
        }

        return result;
    }

    protected Object onRecord(TaskRecord data) {
        // getString never returns null, so equals works even on an empty record.
        if (data.getString("type").equals("task.spec.type")) {
            specId = data.getInt("spec");
        }

        return data;
    }

    protected Object processInput(I input) throws StageException {
        return runSteps(produce(input));
    }

    protected O defaultOutput() {
        return null;
    }

    protected abstract O produce(I value);
}
