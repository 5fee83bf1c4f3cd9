/*
 * Reader whose constructor flag picks the series model that createModel builds for each readModels
 * call.
 */
package app.pipeline;

import app.model3.AbstractSeries;
import app.model3.DefaultSeries;
import app.model3.ProtoSeries;

public class ProtoReader extends ChannelReader<AbstractSeries> {

    private boolean proto;

    public ProtoReader(boolean isProto) {
        this.proto = isProto;
    }

    @Override
    public AbstractSeries createModel() {
        // With false, the model is a DefaultSeries, and with true it is a ProtoSeries, which is
        // read with per-record offsets.
        if (!proto) {
            return new DefaultSeries();
        }
        return new ProtoSeries();
    }
}
