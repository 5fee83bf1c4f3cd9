package app.market;

import app.chart3.TimedChartInfo;
import app.filter.Filter2;
import app.resource.Revalidatable;
import com.valletro.struc.DataSet;
import com.valletro.struc.DataSetObserver;
import com.valletro.struc.IpoListResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Model object wrapping a timed chart info.
 */
public class ChartInfoModel <T extends TimedChartInfo> extends SecurityTypeBase implements DataSetObserver, Revalidatable {

	protected boolean dirty2 = false; // mark as dirty
	protected boolean ready2 = false; // mark as ready
	protected boolean notified = false; // mark as READY already notified
	protected boolean selected = false; // mark as selected to display
	protected boolean active2 = true; // active until resources are cleared
	private boolean locked = false;

	public int startIndex;
	private int interval;
	private int scale;
	protected int span;

	protected List<ChartInfoModel> sources;
	protected List<ChartInfoModel> dependents;
	protected List<Boolean> readyStates;
	private Map<CharSequence, Object> attributes = new HashMap<CharSequence, Object>();

	protected CharSequence label;
    protected Object tag;

	private Object childLock = new Object();
	private Object sourceLock = new Object();
	protected Object updateLock = newUpdateLock();
	private ReentrantLock stateLock = new ReentrantLock();
	// One monitor shared by every model, so updateFlag chains running up and down cannot lock in
	// opposite orders.
	private static final Object REFRESH_LOCK = newUpdateLock();
	private Object refreshLock = REFRESH_LOCK;
	

	protected T info = null;

	/**
	 * Checks run in a fixed order and the first match wins. A model that matches no kind is
	 * reported as STOCK.
	 */
	static IpoListResponse resolveType( final ChartInfoModel model ) {
		if ( model.isStock() )
			return IpoListResponse.STOCK;
		else if ( model.isWarrant() )
			return IpoListResponse.WARRANT;
		else if ( model.isCbbc() )
			return IpoListResponse.CBBC;
		else if ( model.isFutures() )
			return IpoListResponse.FUTURES;
		else if ( model.isIndex() )
			return IpoListResponse.INDEX;
		else
			return IpoListResponse.STOCK;
	}

	/**
	 * Each call builds a distinct String. A literal would be interned and shared, so every model
	 * would synchronize on one monitor.
	 */
	private static Object newUpdateLock() {
		return new String( "Update Lock" );
	}

	/**
	 * Constructs a ChartInfoModel for a specified ChartData object.
	 *
	 * @param wrappedInfo a ChartData
	 */
	public ChartInfoModel( T wrappedInfo ) {

		// Rejected here because setInfo dereferences info.getView() straight away.
		if ( wrappedInfo == null )
			throw new NullPointerException( "Missing 'wrapped info' in the arguments" );

		setInfo( wrappedInfo );
		// Interval and scale are read once, here. A later setInfo, including the one in copyFor,
		// leaves them unchanged.
		interval = wrappedInfo.getPeriod();
		scale = wrappedInfo.getIndicatorType();
	}

	/**
	 * Recurses through dependents without tracking visited models, so the dependency graph must
	 * stay acyclic.
	 */
	private void applyRange( int startTime, int endTime, boolean includeDependents ) {

		info.setGuaranteedStartTime( startTime );
		info.setGuaranteedEndTime( endTime );

		if ( dependents != null && includeDependents ) {
            for ( int i = 0, n = dependents.size(); i < n; i++ ) {
                dependents.get( i ).applyRange( startTime, endTime, includeDependents );
			}
		}
 	}

	/**
	 * Adds an dependency from table to given dependent.
	 * @param dependent the ChartData that 'this' object dependent to
	 */
	public void addDependent( ChartInfoModel<?> dependent ) {

		synchronized ( childLock ) {

			// A null dependent is ignored rather than stored.
			if ( dependent == null )
				return;

			if ( dependents == null )
				dependents = new ArrayList<ChartInfoModel>( 3 );

			dependents.add( dependent );
		}
	}

	/**
	 * Add and RETAIN all given sources of this model.
	 *
	 * @param source the sources to add
	 */
	@SuppressWarnings( "unchecked" )
	public void attachSourceList( ChartInfoModel<T>... source ) {
		attachSources( source, true );
	}

	/**
	 * Add all given sources of this model.
	 * @param source the sources to add
	 * @param retain marks that whether or not the model objects retain in the same time
	 */
	public void attachSources( ChartInfoModel<T>[] source, boolean retain ) {
		// The range is recomputed once, after every source is attached.
		for ( ChartInfoModel<T> model : source ) {
			attachSourceWith( model, retain );
		}
		updateRange();
	}

	/**
	 * Adds a source of this model.
	 * The model will be retained in the same time.
	 * @param sourceModel the source model.
	 */
	public void attachSource( ChartInfoModel sourceModel ) {
		attachSourceWith( sourceModel, true );
	}

	/**
	 * Adds a source of this model.
	 * @param sourceModel The source model of this model.
	 * @param retain whether or not the source model is retained
	 */
	public void attachSourceWith( ChartInfoModel sourceModel, boolean retain ) {

		// Only a direct self-reference is rejected. Longer cycles are not detected here.
		if ( sourceModel == this )
			throw new IllegalArgumentException( "Cyclic Referenced Model Found: " + sourceModel );

		synchronized ( sourceLock ) {

			// Both lists are created and appended in step, so readyStates.get(i) is the ready flag
			// for sources.get(i).
			if ( sources == null ) {
				sources = new ArrayList<ChartInfoModel>( 5 );
				readyStates = new ArrayList<Boolean>( 5 );
			}

			sources.add( sourceModel );
			readyStates.add( false );
			// The reverse link lets the source's updateFlag and applyRange reach this model.
			sourceModel.addDependent( this );

			// A retain here is matched by the release in detachSources.
			if ( retain )
				sourceModel.retain();
		}
	}

	protected void checkValid() {
		if ( !isActive2() )
			failInvalidState();
	}

	/**
	 * Detaches only source(s).
	 */
	public void detachSources() {
		synchronized ( sourceLock ) {

			if ( sources != null ) {
				for ( ChartInfoModel source: sources ) {
					source.removeDependent( this );
					source.release();
				}
				sources.clear();
				readyStates.clear();
			}
		}
	}

	/**
	 * Remove all dependent(s) of this model.
	 */
	public void clearDependents() {
		synchronized ( childLock ) {
			if ( dependents != null ) {
				dependents.clear();
			}
		}
	}

	/**
	 * Gets and uses a duplicated model for specified filter
	 * @param filter the filter different from current model
	 * @return a new model that has this model as its source, or null if there is no info
	 */
	public ChartInfoModel copyFor( Filter2 filter ) {

		if ( info != null ) {

			// The clone starts with no sources, no dependents and fresh locks. Its only source
			// becomes this model.
			final ChartInfoModel forked = (ChartInfoModel)this.clone();
            final T duplicated = (T)info.derive( filter );
			forked.setInfo( duplicated );
			// attachSource retains this model, so the fork keeps a reference until its sources are
			// detached.
			forked.attachSource( this );

			return forked;
		}
		return null;
	}

	/**
	 * Gets the wrapped ChartData of this model object.
	 * @return the wrapped ChartData object
	 */
	/** The lock its chart data is updated under (the handlers merge feed blocks holding it). */
	public final Object getLock() {
		return updateLock;
	}

	public final T getInfo() {
		return info;
	}

	public int getDependentCount() {
		synchronized ( childLock ) {
			if ( dependents != null )
				return dependents.size();
			else
				return 0;
		}
	}

	/**
	 * Gets the current indicator type of this ChartInfoModel object.
	 *
	 * @return the type
	 */
	public final int getScale() {
		return scale;
	}

	/**
	 * Gets the period of the wrapped info of this ChartInfoModel object.
	 *
	 * @return the period
	 */
	public final int getInterval() {
		return interval;
	}

	final boolean checkReady() {

		// Ready only after a ready or dirty flag is set and every source has either signalled via
		// markReady or reports ready itself. With no sources, the flag alone decides.
		if ( ready2 || dirty2 ) {
			if ( readyStates != null ) {
				// Bounded by the smaller size; detachSources clears sources and readyStates together.
				for ( int i = 0, n = Math.min( readyStates.size(), sources.size() ); i < n; i++ ) {
					final boolean ready = readyStates.get( i ) || sources.get( i ).isReady2();
					if ( !ready )
						return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Gets whether this model and its sources are ready.
	 * @return <tt>true</tt> if this model is ready; <tt>false</tt> otherwise
	 */
	public boolean isReady2() {
		return checkReady();
	}

	/**
	 * Tells whether or not the ChartData is selected to display.
	 *
	 * @return <tt>true</tt> if the ChartData is displayable; <tt>false</tt> otherwise
	 */
	public final boolean isSelected() {
		return selected;
	}

	/**
	 * Gets whether or not the wrapped model of this ChartInfoModel is locked or not.
	 * @return <tt>true</tt> if it is locked; <tt>false</tt> otherwise
	 */
	public boolean isLocked() {
		if ( locked )
			return true;

		// An explicit lock wins. With sources, only the first source decides, and an empty list
		// means unlocked. Without sources, the info's state bit decides. With neither sources nor
		// info, the result is true.
		boolean result = true;
		if( sources != null ) {

			if ( sources.size() <= 0 )
				return false;

			// the first source decides the lock state
			final ChartInfoModel source = sources.get( 0 );
			if ( source != null && source.getInfo() != null ) {
				result &= source.isLocked();
			}
		} else {
			if ( info != null )
				result &= info.hasStateBit4();
		}

		return result;
	}

	/**
	 * Gets whether or not the model is ready to perform.
	 * @return <tt>true</tt> if the model is ready; <tt>false</tt> otherwise.
	 */
	public boolean isActive2() {

		if ( !active2 )
			return false;

		// Active only while this model and every source up the chain are active. clearResource on
		// any ancestor deactivates its descendants.
		boolean result = true; // active by default if no sources is attached
		if ( sources != null ) {
			for ( @SuppressWarnings( "rawtypes" ) final ChartInfoModel source : sources ) {
				result &= source.isActive2(); // recursive
			}
		}

		return result;
	}

	/**
	 * Removes an dependency from this model to specified dependent.
	 * @param dependent The dependent object
	 */
	public void removeDependent( @SuppressWarnings( "rawtypes" ) ChartInfoModel dependent ) {
		synchronized ( childLock ) {
			if ( dependent != null && dependents != null ) {
				dependents.remove( dependent );
			}
		}
	}

	@Override
	public void clearResource() {

		// Deep detaching parents model
		detachSources();

		// detach all child model
		clearDependents();

		if ( info != null ) {
			info.getView().deleteObserver( this );
			info.clearResource();
		}

		// deactivate this model
		active2 = false;
	}

	@Override
	protected Object clone() {
		// super.clone copies fields shallowly. Without these resets, the copy would share its
		// lists and monitors with the original.
		final ChartInfoModel cloned = (ChartInfoModel)super.clone();
		cloned.sources = null;
		cloned.dependents = null;
		cloned.readyStates = null;
		cloned.updateLock = newUpdateLock();
		cloned.dirty2 = false;
		cloned.notified = false;
		cloned.childLock = new Object();
		cloned.sourceLock = new Object();
		cloned.stateLock = new ReentrantLock();

		return cloned;
	}

	/**
	 * Clears the own flag and every per-source flag, so the next cycle waits for all sources
	 * again.
	 */
	final void resetReady() {
		ready2 = false;
		if ( readyStates != null )
			for ( int i = 0, n = readyStates.size(); i < n; i++ ) {
				readyStates.set( i, false );
			}
	}

	/**
	 * Fires an add event when the wrapped view changed, then updates the range.
	 */
	@Override
	public void dataAdded(
			DataSet<?> source, int startIndex, int endIndex, int excessIndex ) {
		// Only events from the wrapped view fire property changes. The range is updated for any
		// data set.
		if ( source == info.getView() ) {
			// A change covering exactly span indexes fires the single-item event and records
			// startIndex. For example, with span 5, indexes 10 to 15 fire "_CI_AT". Any other
			// width fires "_CI_ATS".
			if ( endIndex - startIndex == span ) {
				this.startIndex = startIndex;
				super.setObject( "_CI_AT", null, info );
			}
			else
				super.setObject( "_CI_ATS", null, info );
		}
		updateRange();
	}

	@Override
	public void dataInserted(
			DataSet<?> source, int startIndex, int endIndex, int excessIndex ) {
		if ( source == info.getView() )
			super.setObject( "_CI_ITS", null, info );
 		updateRange();
	}

	@Override
	public void dataUpdated(
			DataSet<?> source, int startIndex, int endIndex, int excessIndex ) {
		if ( source == info.getView() ) {
			if ( endIndex - startIndex == span )
				super.setObject( "_CI_UT", null, info );
			else
				super.setObject( "_CI_UTS", null, info );
		}
		updateRange();
	}

	@Override
	public void datumAdded( DataSet<?> source, int index, double fv, int dataType ) {
		if ( source == info.getView() )
			super.setObject( "_CI_AT", null, info );
	}

	@Override
	public void datumUpdated( DataSet<?> source, int index, double fv ) {
		if ( source == info.getView() )
			super.setObject( "_CI_UT", null, info );
	}

	@Override
	public void limitChanged(
			DataSet<?> source, int limit ) {
		if ( source == info.getView() )
			super.setObject( "_CI_IT", null, info );
	}

	@Override
	public void offsetChanged(
			DataSet<?> source, int offset ) {
		if ( source == info.getView() )
			super.setObject( "_CI_IT", null, info );
	}

	/**
	 * Sets the wrapped info data and registers this model as its observer.
	 * @param info the raw chart data to set to
	 */
	public void setInfo( T info ) {

		// deregister from current info instance
		final T oldInfo = this.info;
		// Deregisters only when the info is actually replaced. A null argument fails on the next
		// line after the field is assigned.
		if ( oldInfo != null && oldInfo != info )
			oldInfo.getView().deleteObserver( this );

		// set and register to replaced info instance
		this.info = info;
		this.info.getView().addFinalObserver( this );
		// span follows the new info's time frame and drives the single-item checks in the data
		// callbacks.
		this.span = this.info.getFieldSpec().getFieldCount();

		setObject( "_CI_IT", null, this.info );
	}

	/**
	 * Set an optional label for this model.
	 * @param label a CharSequence
	 */
	public final void setLabel( CharSequence label ) {
		this.label = label;
	}

	/**
	 * Mark this model and its dependent(s) in ready status.
	 * @param ready The ready status of this model
	 */
	public void setPropagated( boolean ready ) {
		updateFlag( this, ready, true );
	}

	/**
	 * Mark this model and its dependent(s) in ready status.
	 * @param table The table that makes request to perform updating
	 * @param dirty The marked status of this model
	 * @param downChain whether to propagate to the dependents instead of the sources
	 */
	final void updateFlag( ChartInfoModel<T> table, boolean dirty, boolean downChain ) {

		synchronized ( refreshLock ) {

			// A dirty update also marks ready. A clean update clears notified, so the next ready
			// cycle can fire again.
			if ( this.dirty2 != dirty )
				this.dirty2 = dirty;

			if( dirty )
				this.ready2 = true;

			if ( !dirty )
				this.notified = false;

			if ( readyStates != null ) {
				readyStates.toString();
			}

			if ( sources != null ) {
				final List<Boolean> flags = new ArrayList<Boolean>( sources.size() );
				for ( int i = 0; i < sources.size(); i++ ) {
					flags.add( sources.get( i ).isReady2() );
				}
				flags.toString();
			}

			// Propagate the state down to the dependents
			if ( downChain ) {
				// Records the caller as a ready source, then passes this model's computed
				// readiness to each dependent. Each dependent calls markReady with this model.
				markReady( table, dirty );
				synchronized ( childLock ) {
					if ( dependents != null )
						for ( int i = 0, n = dependents.size(); i < n; i++ ) {
							dependents.get( i ).updateFlag( this, checkReady(), downChain );
	                	}
					}
			} else {
				// Propagate the state up to the sources
				synchronized ( sourceLock ) {
					if ( sources != null )
						for ( int i = 0, n = sources.size(); i < n; i++ ) {
							// The upward chain passes the caller's dirty value unchanged to every
							// source, recursively.
							sources.get( i ).updateFlag( this, dirty, false );
						}
				}
			}

			// Notify all observers of me to perform an updating process
			if ( !notified && dirty && checkReady() ) {
				setObject( "_CI_READY", null, info );
				notified = true;
				resetReady();
			}
		}
	}

	@Override
	public int hashCode() {

		// The hash follows the wrapped info, so it changes when setInfo swaps the info. Do not
		// keep a model in a hash-based collection across setInfo.
		if ( info == null )
			return super.hashCode();
		return info.hashCode();
	}

	@Override
	public final CharSequence getDisplayName() {
		return label;
	}

	/**
	 * Marks this ChartData to be displayable.
	 *
	 * @param selected <tt>false</tt> if the ChartData is hidden; <tt>true</tt> otherwise
	 */
	public final void setSelected( boolean selected ) {
		this.selected = selected;
	}

	/**
	 * Returns optional object attached to this model object.
	 *
	 * @return optional object
	 */
	@Override
	public Object getTag() {
		return tag;
	}

	/**
	 * Marks whether or not the wrapped model of this ChartInfoModel is locked or not.
	 */
	public final void setLocked( boolean locked ) {
		this.locked = locked;
	}

	/**
	 * Sets the ChartData's label.
	 * It changes the label on the info and on all dependents.
	 * @param label the label to set to
	 */
	public final void setName( CharSequence label ) {

		// The label is pushed recursively to every dependent.
		info.setLabel( label );

		if ( dependents == null )
			return;

		for ( int i = 0, n = dependents.size(); i < n; i++ ) {
			dependents.get( i ).setName( label );
		}
	}

	/**
	 * Set name when it IS outside the given range
	 * @param label the name to set to
	 * @param minPeriod lower limit of the interval
	 * @param maxPeriod upper limit of the interval
	 * @param lowerOnly whether to mark this model ready when it is renamed
	 * @return <tt>true</tt> if the interval is outside the range; <tt>false</tt> otherwise
	 */
	@Deprecated
	public final boolean setNameInRange( CharSequence label, int minPeriod, int maxPeriod, boolean lowerOnly ) {

		// if current interval falls within diff range
		final boolean inRange = interval >= minPeriod && interval <= maxPeriod;
		// Both bounds are inclusive. With interval 5 and range 1 to 10, this model keeps its
		// label. The return value reflects only this model, not its dependents.
		if ( !inRange ) {
			info.setLabel( label );
			if ( lowerOnly )
				setPropagated( true );
		}

		if ( dependents == null )
			return !inRange;

		for ( int i = 0, n = dependents.size(); i < n; i++ ) {
			dependents.get( i ).setNameInRange( label, minPeriod, maxPeriod, lowerOnly );
		}

		return !inRange;
	}

	/**
	 * Set an optional object for this model.
	 * @param tag an Object
	 */
	public void setTag( Object tag ) {
		this.tag = tag;
	}

	/**
	 * Marks the state of this object and propagates it to its source models.
	 * 
	 * @param local the state to set
	 */
	public void setLocal( boolean local ) {
		updateFlag( this, local, false );
	}

	/**
	 * Applies the security type resolved from this model to the wrapped info.
	 */
	public void updateSecurityType() {
		final T current = this.info;
		if ( current != null )
			current.setType( resolveType( this ) );
	}

	protected final void failInvalidState() {
		throw new IllegalStateException( "Active model state is invalid: " + toString() );
	}

	final void markReady( ChartInfoModel<T> model, final boolean ready ) {
		// Only a true value sets a flag, and only for the first matching source. Flags are cleared
		// solely by resetReady.
		if ( ready && sources != null )
			for ( int i = 0, n = sources.size(); i < n; i++ ) {
				if ( sources.get( i ) == model ) {
					readyStates.set( i, true );
					break;
				}
			}
	}

	protected void updateRange() {

		// Only the first and last sources are consulted. For example, first 100–200 and last
		// 150–300 give 100–300. Middle sources are ignored, and a single source is used as both
		// ends.
		if ( sources != null && sources.size() != 0 ) {
			final int sourceCount = sources.size();
	        final ChartInfoModel startSourceModel = sources.get( 0 );
	        final ChartInfoModel endSourceModel = sources.get( Math.max( 0, sourceCount - 1 ) );
			final int startTime = Math.min( startSourceModel.getInfo().getGuaranteedStartTime(), endSourceModel.getInfo().getGuaranteedStartTime() );
			final int endTime = Math.max( startSourceModel.getInfo().getGuaranteedEndTime(), endSourceModel.getInfo().getGuaranteedEndTime() );
			applyRange( startTime, endTime, true );
		}
	}
	
	@Override
	public String toString() {
		
		String value = "";
	
		value += "ChartInfoModel: [";
		value += "RefCount:" + super.getRefCount();
		value += ",Criteria: " + super.getDataTag();
		value += ",SESID: " + super.getIndex();
		// hashCode here depends on info, so the text changes after setInfo.
		value += (",HC: " + hashCode() + " ]");
		
		if ( info != null ) {
			value += info.toString();
		} else {
			value += hashCode();
		}

		return value;
	}
}
