/*
 * Chain template that merges rows by keeping the first value of field 1, the highest of field 2,
 * the lowest of field 3 and the last of field 4, and by summing fields 5 and 6.
 */
package app.period;

import app.transform.FieldAggregator;
import app.transform.TransformChain;

/** This chain supports only OHLCVA standard fields (indexed 1..6). */
@SuppressWarnings("serial")
public class StandardTransformChain extends TransformChain
{
	public StandardTransformChain()
	{
		this.setAggregator(1, FieldAggregator.FIRST);
		this.setAggregator(2, FieldAggregator.MAX);
		this.setAggregator(3, FieldAggregator.MIN);
		this.setAggregator(4, FieldAggregator.LAST);
		this.setAggregator(5, FieldAggregator.SUM);
		this.setAggregator(6, FieldAggregator.SUM);
	}
}
