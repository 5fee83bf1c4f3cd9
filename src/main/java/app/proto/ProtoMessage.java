package app.proto;

import app.annotation.ProtoField;
import app.encoding.ProtoEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProtoMessage {

	private final MessageType type;

	private final List<MessageEntry> entries;

	private final MessageExtra extra;
	
	private final String label;

	ProtoMessage(MessageType type, List<MessageEntry> entries, MessageExtra extra, String label) {
		this.type = type;
		this.entries = entries;
		this.extra = extra;
		this.label = label;
	}

	private static final ProtoMessage DEFAULT_INSTANCE = new Builder().build();

	@ProtoField(tag = 1)
	public MessageType getType() {
		return type;
	}

	@ProtoField(tag = 2)
	public List<MessageEntry> getEntries() {
		return entries;
	}

	@ProtoField(tag = 3)
	public MessageExtra getExtra() {
		return extra;
	}
	
	@ProtoField(tag = 4)
	public String getLabel() {
		return label;
	}

	public byte[] toBytes() {
		return ProtoEncoder.encode(this);
	}
	
	public static Builder newBuilder() {		
		return new Builder();
	}
	
	public static final class Builder {

		private MessageType type = null;

		private List<MessageEntry> entries = new ArrayList<MessageEntry>();

		private MessageExtra extra = null;

		private String label = "";

		Builder() {
		}

		public Builder setType(final MessageType type) {
			this.type = type;
			return this;
		}

		public Builder addEntry(final MessageEntry entry) {
			this.entries.add(entry);
			return this;
		}

		public Builder setExtra(MessageExtra extra) {
			this.extra = extra;
			return this;
		}
		
		public Builder setLabel(String label) {
			this.label = label;
			return this;
		}
		
		public ProtoMessage build() {
			return new ProtoMessage(this.type, Collections.unmodifiableList(this.entries), this.extra, this.label);
		}

	}
	
}
