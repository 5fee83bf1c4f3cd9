/*
 * Immutable four-field message that encodes itself to bytes through the proto encoder, which reads
 * the getters tagged 1 to 4. Instances are made through Builder: set or add the fields, then call
 * build, which copies the collected entries.
 */
package app.proto;

import com.google.android.datatransport.runtime.ProtoEncoderDoNotUse;
import com.google.android.datatransport.runtime.firebase.transport.GlobalMetrics;
import com.google.android.datatransport.runtime.firebase.transport.LogSourceMetrics;
import com.google.android.datatransport.runtime.firebase.transport.TimeWindow;
import com.google.firebase.encoders.proto.Protobuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProtoMessage {

	private final TimeWindow type;

	private final List<LogSourceMetrics> entries;

	private final GlobalMetrics extra;
	
	private final String label;

	ProtoMessage(TimeWindow type, List<LogSourceMetrics> entries, GlobalMetrics extra, String label) {
		this.type = type;
		this.entries = entries;
		this.extra = extra;
		this.label = label;
	}

	private static final ProtoMessage DEFAULT_INSTANCE = new Builder().build();

	@Protobuf(tag = 1)
	public TimeWindow getType() {
		return type;
	}

	@Protobuf(tag = 2)
	public List<LogSourceMetrics> getEntries() {
		return entries;
	}

	@Protobuf(tag = 3)
	public GlobalMetrics getExtra() {
		return extra;
	}
	
	@Protobuf(tag = 4)
	public String getLabel() {
		return label;
	}

	public byte[] toBytes() {
		return ProtoEncoderDoNotUse.encode(this);
	}
	
	public static Builder newBuilder() {		
		return new Builder();
	}
	
	public static final class Builder {

		private TimeWindow type = null;

		private List<LogSourceMetrics> entries = new ArrayList<LogSourceMetrics>();

		private GlobalMetrics extra = null;

		/**
		 * Fields that are never set build as null for type and extra, an empty list for entries
		 * and an empty string for label.
		 */
		private String label = "";

		Builder() {
		}

		public Builder setType(final TimeWindow type) {
			this.type = type;
			return this;
		}

		public Builder addEntry(final LogSourceMetrics entry) {
			this.entries.add(entry);
			return this;
		}

		public Builder setExtra(GlobalMetrics extra) {
			this.extra = extra;
			return this;
		}
		
		public Builder setLabel(String label) {
			this.label = label;
			return this;
		}
		
		public ProtoMessage build() {
			// Copying before wrapping keeps entries added to the builder after build out of
			// messages already built, and the message's list rejects changes.
			return new ProtoMessage(this.type, Collections.unmodifiableList(new ArrayList<LogSourceMetrics>(this.entries)), this.extra, this.label);
		}

	}
	
}
