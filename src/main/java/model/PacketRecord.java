package model;

import app.model3.DataRecord;

/**
 * A record stored as a packet in a market data file: getId names the packet, getOffset is where
 * it starts, and its header's size is the bytes before the values.
 */
public interface PacketRecord extends DataRecord {

	interface Header extends DataRecord.Header {
		int getSize();
	}

	@Override
	Header getHeader();

	int getId();
}
