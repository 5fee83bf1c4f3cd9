/*
 * Computes a result data set from one or more source data sets plus a parameter object, and serves
 * as the base for concrete set functions. A caller builds a context through init (createContext,
 * then configure, which checks the sources and parameter against the class's FunctionDefinition
 * annotation). Then execute runs the subclass's calculate, stores its output as the context
 * result, turns it into a function set, and registers that set as an observer of the sources while
 * raising their reference counts. Partial runs go through calculatePartiallyImpl, which points the
 * context at duplicated transient views for the duration of calculate and switches them off in a
 * finally block. FuncContext carries the sources, result, parameters, transient copies and a small
 * memory array that all these calls share.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;
import com.valletro.util.ParseUtils;
import com.valletro.util.ValueAccessor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import search.SearchSpec;

/**
 * Subclasses supply calculate and a FunctionDefinition annotation; getSymbol, createFunctionSet
 * and execute read that annotation without a null check, so they require it to be present.
 */
public abstract class SetFunction<Fx extends Function.ISetFunction2.ISetContext>
		implements Function.ISetFunction2<Fx>
{
	public final static boolean DEBUG = false;
	public final static boolean COMPILE_FLAG_SKIP_BOARDCAST_SOURCE_VALIDATION = false;

	/**
	 * Used for non-custom definitions: wraps both the context and this function into a new
	 * DataSetFunction instead of reusing the context result.
	 */
	private DataSet<?> createN1FunctionSet(Fx funcCtx)
	{
		return new DataSetFunction(funcCtx, this);
	}

	/**
	 * The parameter is either a single Number or an Object[]. For example, with {5, "x"} index 1
	 * yields the default and index 0 with type 0 yields 5.0. A null parameter yields the default,
	 * while a non-array, non-numeric scalar throws.
	 */
	private double getNumericValue(Object param, int index, int defaultValue,
			int type)
	{
		if (param != null)
		{
			if (ValueAccessor.isArray(param))
			{
				Object[] aParam = (Object[]) param;

				if (index >= aParam.length || !ValueAccessor.isNumber(aParam[index]))
					return defaultValue;

				param = aParam[index];
			}
			else if (ValueAccessor.isNumber(param) != true)
				throw new IllegalArgumentException("Expected data type is numeric for the 'parameter'. Actual type : " + String.valueOf(param.getClass()));

			return getNumericValueByType((Number) param, type);
		}

		return defaultValue;
	}

	// 0 = int, 1 = double, 2 = float, 3 = long; anything else is read as double
	@SuppressWarnings("unused")
	private double getNumericValueByType(Number e, int dataType)
	{
		switch (dataType)
		{
		case 0:
			// Converting to the narrower primitive and widening back to double truncates, so 2.7
			// read with type 0 returns 2.0.
			return e.intValue();
		case 1:
			return e.doubleValue();
		case 2:
			return e.floatValue();
		case 3:
			return e.longValue();
		}
		return e.doubleValue();
	}

	@SuppressWarnings("unchecked")
	private void tryConfigurateContextAsDataSetDataSynchronizer(Fx funcCtx)
	{
		// Only contexts of this type are configured. The result must be non-null here because
		// setDataSynchronizer is called on it.
		if (funcCtx instanceof TransformableSetFunction.Context)
		{
			TransformableSetFunction.Context ctx = (TransformableSetFunction.Context) funcCtx;

			ctx.setSynchronizingSet(funcCtx.getResult());
			ctx.setSynchronizingSources(funcCtx.getSources());
			funcCtx.getResult().setDataSynchronizer(ctx);
		}
	}

	protected void calculateBySyncMode(Fx funcCtx, FunctionDefinition.SyncMode smode,
			int nIdxSrt, int nPartialLength, int dIdxSrc, int dPartialLength)
	{
		// FULL ignores the four index arguments. Any other mode does nothing, and the returned
		// data set is not passed on.
		switch (smode)
		{
			case PARTIAL:
				calculatePartially(funcCtx, nIdxSrt, nPartialLength, dIdxSrc, dPartialLength);
				break;
			case FULL:
				calculateFully(funcCtx);
				break;
		}
	}

	public DataSet<?> calculateFully(Fx funcCtx)
	{
		// Offset 0 and the same constant length are used for both the source and the result
		// windows, with both transient flags on.
		return calculatePartiallyImpl(funcCtx, 0, -992365412, 0, -992365412, true, true);
	}

	/**
	 * Errors thrown anywhere in the try block, including calculate, are printed and rethrown. The
	 * return value is null unless bOnTransientData is true and the result duplicate was created.
	 */
	DataSet<?> calculatePartiallyImpl(Fx funcCtx, int stSrc, int len,
			int stRes, int dLen, boolean bOnSrcTransient, boolean bOnTransientData)
	{
		// Stays null unless a transient result is requested, which is why the method can return
		// null.
		DataSet<?> dsTransient = null;

		// This check throws before the try, so the finally block does not run and the transient
		// flags are left as they were.
		if (funcCtx.getResult() == null)
		{
			throw new NullPointerException("Missing 'result' data-set");
		}

		try
		{
			if (bOnSrcTransient == true)
			{
				int cntSrc = funcCtx.getSourceCount();

				// Each iteration stores a new duplicate of source i in the context's transient
				// slot, and the window is then set on that duplicate.
				for (int i = 0; i < cntSrc; i++)
				{
					DataSet<?> d = funcCtx.getSourceTransientSet(i);

					// A start beyond capacity falls back to 0; for example, capacity 100 and stSrc
					// 150 give 0. Because stSrc and len are reassigned, a clamp made for one
					// source also applies to every later source.
					if (stSrc > d.getCapacity())
					{
						stSrc = 0;
					}
					// A length beyond capacity becomes the set's limit; for example, capacity 100,
					// limit 80 and len 120 give 80.
					if (len > d.getCapacity())
					{
						len = d.getLimit();
					}
					d.setOffsetAndLimit(stSrc, len);
				}
				// Once this flag is set, getSource(i) inside calculate returns the windowed
				// duplicates instead of the original sources.
				funcCtx.setSourceTransient(bOnSrcTransient);
			}

			if (bOnTransientData == true)
			{
				// getResultTransientSet duplicates the stored result. Setting the flag afterwards
				// makes getResult return this duplicate during calculate.
				dsTransient = funcCtx.getResultTransientSet();
				dsTransient.setOffsetAndLimit(stRes, dLen);
				funcCtx.setResultTransient(bOnTransientData);
			}

			calculate(funcCtx);
		}
		catch (Throwable x)
		{
			// The message and stack trace are printed. Unchecked throwables are rethrown as they
			// are, and checked ones are wrapped in a RuntimeException.
			String t = x.getMessage();
			System.out.println(t);
			x.printStackTrace();
			if (x instanceof RuntimeException)
				throw (RuntimeException) x;
			if (x instanceof Error)
				throw (Error) x;
			throw new RuntimeException(x);
		}
		finally
		{
			// Clears both the source and result transient flags on every outcome, so later
			// getSource and getResult calls see the originals again. The duplicates stay
			// referenced in the context until they are replaced or cleared.
			funcCtx.setUseTransient(false);
		}

		return dsTransient;
	}

	/**
	 * A numberOfSources of 0 accepts any count; otherwise fewer sources throw and extra sources
	 * are accepted. For example, a requirement of 2 with a single source throws. With exactly one
	 * parameter it must be non-null, and with more it must be an Object[], whose length is not
	 * checked. Without a definition, neither the sources nor the parameter are stored.
	 */
	public void configureSourceAndParameter(Fx funcCtx, Object param,
			DataSet<?>... source)
	{
		FunctionDefinition fdef = getDefinition();

		if (fdef != null)
		{
			int nNumOfSrc = fdef.numberOfSources();

			if (nNumOfSrc != 0 && source.length < nNumOfSrc)
			{
				throw new IllegalArgumentException("The set of source data-set does not have required number of source: "
						+ " Expected: " + nNumOfSrc + " Actual: " + source.length);
			}

			int nNumOfParam = fdef.numberOfParameters();

			if (nNumOfParam == 1)
			{
				if (param == null)
				{
					throw new IllegalArgumentException("The parameter SET is invalid, expecting one parameter but found null");
				}
			}
			else if (nNumOfParam > 1)
			{
				if (param == null || param instanceof Object[] == false)
				{
					throw new IllegalArgumentException("The parameter SET is invalid. Expecting " + nNumOfParam + " parameters but found null or it isn't an instanceof Object[]");
				}
			}

			// The varargs setter replaces the source array and allocates a transient array of the
			// same length.
			funcCtx.setSource(source);
			funcCtx.setParameters(param);
		}
	}

	/**
	 * Reuses the context result as the function set and attaches the context to it as its user
	 * object.
	 */
	protected DataSet<?> createCustomDataSet(Fx funcCtx)
	{
		DataSet<?> ds = funcCtx.getResult();

		if (ds != null)
			ds.setUserObject(funcCtx);

		tryConfigurateContextAsDataSetDataSynchronizer(funcCtx);

		return ds;
	}

	protected DataSet<?> createFunctionSet(Fx funcCtx)
	{
		boolean customMode = getDefinition().setCreationMode() == FunctionDefinition.SetMode.CUSTOM;

		DataSet<?> ds;

		// Custom mode is also forced for every TransformableSetFunction, whatever the annotation
		// says.
		if ((customMode = (customMode || (this instanceof TransformableSetFunction))) == false)
		{
			ds = createN1FunctionSet(funcCtx);
		}
		else
		{
			ds = createCustomDataSet(funcCtx);
		}

		return ds;
	}

	/**
	 * Codes 3, 1, 2 and 0 select ensureCapacityD, I, F and B respectively. Only a set created here
	 * (ds was null) gets the constant limit and the key, if non-empty; an existing set keeps its
	 * own.
	 */
	final DataSet<?> createResultSet(DataSet<?> ds, byte type, int iLength,
			String key)
	{
		boolean bNew = ds == null;

		switch (type)
		{
		case 3:
			ds = FunctionUtilities.ensureCapacityD(ds, iLength);
			break;
		case 1:
			ds = FunctionUtilities.ensureCapacityI(ds, iLength);
			break;
		case 2:
			ds = FunctionUtilities.ensureCapacityF(ds, iLength);
			break;
		case 0:
			ds = FunctionUtilities.ensureCapacityB(ds, iLength);
			break;
		}

		if (bNew == true)
		{
			ds.setLimit(-992365412);
			if (ParseUtils.isEmptyString(key) == false)
				ds.setKey(key);
		}

		return ds;
	}

	final byte determineActualDataType(DataSet<?> ds)
	{
		return FunctionUtilities.determineActualDataType(ds);
	}

	@Override
	public abstract DataSet<?> calculate(Fx funcCtx);

	@Override
	public DataSet<?> executeAsync(Object param, DataSet<?>... source)
	{
		// Unlike execute, the calculate output is returned directly: it is not stored as the
		// result, no observers are added and reference counts are not raised.
		Fx fx = init(param, source);

		return calculate(fx);
	}

	protected final byte getByteValue(Object param, int i, byte defaultValue)
	{
		return ValueAccessor.getByte(param, i, defaultValue);
	}

	protected SearchSpec getCondition(Object param, int i, SearchSpec defaultValue)
	{
		// A null parameter returns null even when a default is given. A scalar parameter, or an
		// array slot that is not a SearchSpec, returns the default.
		if (param == null)
		{
			return null;
		}

		if (ValueAccessor.isArray(param))
		{
			Object[] aParam = (Object[]) param;

			if (i < aParam.length && aParam[i] instanceof SearchSpec)
			{
				defaultValue = (SearchSpec) aParam[i];
			}
		}

		return defaultValue;
	}

	@Override
	public FunctionDefinition getDefinition()
	{
		// Returns null when the runtime class has no FunctionDefinition annotation.
		return getClass().getAnnotation(FunctionDefinition.class);
	}

	protected double getDoubleValue(Object param, int i, int defaultValue)
	{
		return getNumericValue(param, i, defaultValue, 1);
	}

	protected int getFirstNumericValue(Object param, int defaultValue)
	{
		return getNumericValue(param, 0, defaultValue);
	}

	/**
	 * Reads the value as a double and then casts, so 7.9 becomes 7 and -7.9 becomes -7.
	 */
	protected final int getIntValue(Object param, int i, int defaultValue)
	{
		return (int) getNumericValue(param, i, defaultValue, 1);
	}

	/**
	 * Follows the same array and scalar rules as the private overload but always converts with
	 * intValue.
	 */
	protected int getNumericValue(Object param, int index, int defaultValue)
	{
		if (param != null)
		{
			Object obj = null;

			if (ValueAccessor.isArray(param))
			{
				Object[] aParam = (Object[]) param;

				if (index >= aParam.length || !ValueAccessor.isNumber(aParam[index]))
				{
					return defaultValue;
				}

				obj = aParam[index];
			}
			else if (ValueAccessor.isNumber(param))
			{
				obj = param;
			}
			else
			{
				throw new IllegalArgumentException("Expected data type is numeric for the 'parameter'. Actual type : " + String.valueOf(param.getClass()));
			}

			return ((Number) obj).intValue();
		}

		return defaultValue;
	}

	@Override
	public String getSymbol()
	{
		return getDefinition().symbol();
	}

	@SuppressWarnings("unused")
	protected boolean isNotValidD(double x)
	{
		// Returns true for NaN and both infinities, and false for every finite value.
		if (Double.isInfinite(x) || Double.isNaN(x))
		{
			return true;
		}
		return false;
	}

	@SuppressWarnings("unused")
	protected boolean isNotValidF(float x)
	{
		if (Float.isInfinite(x) || Float.isNaN(x))
		{
			return true;
		}

		return false;
	}

	@Override
	public void addData(Fx funcCtx, int iIndex, int iLength, int iCapacity)
	{
	}

	@Override
	public void append(Fx funcCtx, int oldCapacity, double d)
	{
	}

	@Override
	public DataSet<?> calculatePartially(Fx funcCtx, int nIdxSrt,
			int nIdxSrcLength, int nIdxDst, int nIdxDstLength)
	{
		// Windows both the sources and the result with the caller's indices, with both transient
		// flags on.
		return calculatePartiallyImpl(funcCtx, nIdxSrt, nIdxSrcLength, nIdxDst, nIdxDstLength, true, true);
	}

	@Override
	public void configure(Fx funcCtx, Object param, DataSet<?>... source)
	{
		configureSourceAndParameter(funcCtx, param, source);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Fx createContext()
	{
		// This cast is unchecked, so it only holds when Fx is FuncContext or one of its
		// supertypes.
		return (Fx) new FuncContext();
	}

	final DataSet<?> createResultSet(DataSet<?> source, DataSet<?> ds,
			int iLength, String key)
	{
		// The set is rebuilt only when it is missing, cleared, or too small; for example, capacity
		// 50 with iLength 80 is regrown. The storage kind follows source.getDataType(), and a
		// negative length is raised to 0.
		if (ds == null || ds.isCleared() == true || ds.getCapacity() < iLength)
		{
			if (ds != null && ds.isCleared() == true)
			{
				System.err.println("Repair: encoutered cleared result set");
			}

			int nCapacity = Math.max(0, iLength);
			boolean bNew = ds == null;

			if (source.getDataType() == 3)
			{
				ds = FunctionUtilities.ensureCapacityD(ds, nCapacity);
			}
			else if (source.getDataType() == 2)
			{
				ds = FunctionUtilities.ensureCapacityF(ds, nCapacity);
			}
			else if (source.getDataType() == 1)
			{
				ds = FunctionUtilities.ensureCapacityI(ds, nCapacity);
			}
			else if (source.getDataType() == 0)
			{
				ds = FunctionUtilities.ensureCapacityB(ds, nCapacity);
			}

			// As in the byte overload, only a newly created set receives the limit and the key.
			if (bNew == true)
			{
				ds.setLimit(-992365412);
				if (ParseUtils.isEmptyString(key) == false)
					ds.setKey(key);
			}
		}

		return ds;
	}

	@Override
	public void endAddData(Fx funcCtx, int iIndex, int iLength)
	{
	}

	@Override
	public void endAppend(Fx funcCtx, int nIdx, double n)
	{
	}

	@Override
	public void endInsertData(Fx funcCtx, int iIndex, int iLength,
			int iCapacity)
	{
	}

	@Override
	public void endLimitChange(Fx funcCtx, int pLimit)
	{
	}

	@Override
	public void endOffsetChange(Fx funcCtx, int pOffset)
	{
	}

	@Override
	public void endUpdate(Fx funcCtx, int nIdx, double n)
	{
	}

	@Override
	public void endUpdateData(Fx funcCtx, int iIndex, int iLength)
	{
	}

	@Override
	public DataSet<?> execute(Fx funcCtx)
	{
		if (funcCtx == null)
			throw new NullPointerException("Missing 'funcCtx' in the arguments");

		// calculate must run before createFunctionSet, because in custom mode the function set is
		// this same stored result.
		funcCtx.setResult(calculate(funcCtx));

		FunctionDefinition fDef = getDefinition();
		DataSet<?> ds_ret = createFunctionSet(funcCtx);
		int idx_primary = fDef.primarySourceIndex();
		if (idx_primary == -1)
			idx_primary = Math.max(0, funcCtx.getSourceCount() - 1);
		funcCtx.setPrimaryDataSourceIndex(idx_primary);

		// The function set observes either every source or only the primary one, depending on the
		// definition.
		if (fDef.syncData() == true)
		{
			if (fDef.syncOnAllSources() == true)
			{
				for (int i = 0, len = funcCtx.getSourceCount(); i < len; i++)
				{
					funcCtx.getSource(i).addObserver(ds_ret);
				}
			}
			else
			{
				funcCtx.getSource(idx_primary).addObserver(ds_ret);
			}
		}

		// Each non-null source gains one reference here, which clearResource later releases with a
		// decrement.
		for (int i = 0, len = funcCtx.getSourceCount(); i < len; i++)
		{
			if (funcCtx.getSource(i) != null)
				funcCtx.getSource(i).incrementRefCount();
		}

		return ds_ret;
	}

	@Override
	public void fireAddData(Fx funcCtx, int iIndex, int iLength, int iCapacity)
	{
	}

	@Override
	public void fireAppend(Fx funcCtx, int nIdx, double n)
	{
	}

	@Override
	public void fireInsertData(Fx funcCtx, int iIndex, int iLength,
			int iCapacity)
	{
	}

	@Override
	public void fireLimitChange(Fx funcCtx, int pLimit)
	{
	}

	@Override
	public void fireOffsetChange(Fx funcCtx, int pOffset)
	{
	}

	@Override
	public void fireUpdate(Fx funcCtx, int nIdx, double n)
	{
	}

	@Override
	public void fireUpdateData(Fx funcCtx, int iIndex, int iLength,
			int iCapacity)
	{
	}

	/**
	 * Combines the optional source key, the context hash code and the symbol with underscores;
	 * source key "A", hash 42 and symbol "avg" give "A_42_avg".
	 */
	@Override
	public String generateKey(Fx funcCtx)
	{
		DataSet<?> source = funcCtx.getSource();
		StringBuilder key = new StringBuilder();

		if (source != null && source.getKey() != null)
		{
			key.append(source.getKey().toString());
			key.append("_");
		}

		key.append(funcCtx.hashCode()).append("_");
		key.append(getDefinition().symbol());

		return key.toString();
	}

	@Override
	public Fx init(Object param, DataSet<?>... source)
	{
		Fx tFuncCtx = createContext();
		// The context is configured before it is returned, so an invalid source or parameter
		// throws here.
		configure(tFuncCtx, param, source);

		return tFuncCtx;
	}

	@Override
	public void insertData(Fx funcCtx, int iIndex, int iLength, int iCapacity)
	{
	}

	@Override
	public void limitChange(Fx funcCtx, int pLimit)
	{
	}

	@Override
	public void offsetChange(Fx funcCtx, int pOffset)
	{
	}

	@Override
	public void startAddData(Fx funcCtx, int iIndex, int iLength)
	{
	}

	@Override
	public void startAppend(Fx funcCtx, int nIdx, double n)
	{
	}

	@Override
	public void startInsertData(Fx funcCtx, int iIndex, int iLength)
	{
	}

	@Override
	public void startLimitChange(Fx funcCtx, int pLimit)
	{
	}

	@Override
	public void startOffsetChange(Fx funcCtx, int pOffset)
	{
	}

	@Override
	public void startUpdate(Fx funcCtx, int nIdx, double n)
	{
	}

	@Override
	public void startUpdateData(Fx funcCtx, int iIndex, int iLength)
	{
	}

	@Override
	public void update(Fx funcCtx, int nIdx, double n)
	{
	}

	@Override
	public void updateData(Fx funcCtx, int iIndex, int iLength, int iCapacity)
	{
	}

	@Override
	public DataSet<?> execute(Object param, DataSet<?>... source)
	{
		Fx fx = init(param, source);

		DataSet<?> result = execute(fx);

		return result;
	}

	/**
	 * Holds the state of a single function run. Sources and the result can be read through
	 * transient duplicates when the matching flags are set.
	 */
	public static class FuncContext implements Function.ISetFunction2.ISetContext
	{
		DataSet<?>[] m_adsSource;
		private DataSet<?> m_dsResult;
		private Object m_oParam;
		private Map<Object, Object> m_hParameter;
		private int m_iDisplacement;
		private boolean m_bSourceUseTransient;
		private boolean m_bResultUseTransient;
		private transient DataSet<?> m_dsResultTransient;
		private DataSet<?>[] m_dsSourceTransient;
		int m_iPrimaryDataSetIndex;
		private boolean m_bIsClearing = false;
		/**
		 * Scratch values indexed by callers through getMemoryValue and setMemoryValue; the default
		 * constructor allocates 2 slots.
		 */
		double[] m_adMemVal;

		/**
		 * Local variables are not stored, and getMemoryValues returns null rather than m_adMemVal.
		 */
		@Override
		public void setLocalVariable(String name, Object value)
		{
		}

		@Override
		public Object getLocalVariable(String name)
		{
			return null;
		}

		@Override
		public double[] getMemoryValues()
		{
			return null;
		}

		private void log(DataSet<?> ds, String curOp, String msg)
		{
			System.err.printf("[ SFx] Op:[%15s] DS-Key %s, Msg %s\n", curOp, ds != null ? ds.getKey() : "", msg);
		}

		void setDisplacement(int dis)
		{
			m_iDisplacement = dis;
		}

		@Override
		public int getDisplacement()
		{
			return m_iDisplacement;
		}

		@Override
		public void setParameters(Object parameters)
		{
			m_oParam = parameters;
		}

		@Override
		public Object getParameters()
		{
			return m_oParam;
		}

		Object getParameter(Object key)
		{
			// The side map is created lazily with an initial capacity of 5, so reads before any
			// write return null.
			if (m_hParameter == null)
			{
				return null;
			}

			return m_hParameter.get(key);
		}

		void setParameter(Object key, Object value)
		{
			if (m_hParameter == null)
			{
				m_hParameter = new HashMap<Object, Object>(5);
			}

			m_hParameter.put(key, value);
		}

		@Override
		public void setSource(int i, DataSet<?> source)
		{
			// In transient mode the slot must already exist in the transient array, which is not
			// grown here.
			if (m_bSourceUseTransient == true)
			{
				m_dsSourceTransient[i] = source;
			}
			else
			{
				// In normal mode the array grows to fit the index; for example, 2 sources and i
				// equal to 3 give length 4, with slot 2 left null.
				if (m_adsSource == null || i >= m_adsSource.length)
				{
					// grow the source array, keeping the sources already set
					m_adsSource = m_adsSource == null ? new DataSet<?>[i + 1] : Arrays.copyOf(m_adsSource, i + 1);
				}

				m_adsSource[i] = source;
			}
		}

		@Override
		public DataSet<?> getSource()
		{
			return getSource(0);
		}

		@Override
		@SuppressWarnings("static-access")
		public boolean isUseTransient()
		{
			return m_bSourceUseTransient;
		}

		@Override
		public final DataSet<?> getSource(int pos)
		{
			// In transient mode an index past the array throws ArrayIndexOutOfBoundsException,
			// while in normal mode it returns null.
			if (m_bSourceUseTransient == true)
			{
				return m_dsSourceTransient[pos];
			}

			if (m_adsSource == null || pos >= m_adsSource.length)
			{
				return null;
			}

			return m_adsSource[pos];
		}

		@Override
		public void setSource(DataSet<?> source)
		{
			setSource(0, source);
		}

		@Override
		public void setSource(DataSet<?>... source)
		{
			m_adsSource = source;
			if (m_adsSource != null)
				m_dsSourceTransient = new DataSet<?>[m_adsSource.length];
		}

		@Override
		public DataSet<?> getResult()
		{
			return m_bResultUseTransient == true ? m_dsResultTransient : m_dsResult;
		}

		@Override
		public void setResult(DataSet<?> result)
		{
			m_dsResult = result;
		}

		@Override
		public DataSet<?> getResultTransientSet()
		{
			// Each call replaces the stored duplicate, so earlier returned copies are no longer
			// what getResult sees.
			m_dsResultTransient = m_dsResult.duplicate();
			return m_dsResultTransient;
		}

		@Override
		public DataSet<?> getSourceTransientSet()
		{
			return getSourceTransientSet(0);
		}

		@Override
		public DataSet<?> getSourceTransientSet(int pos)
		{
			// The transient array is allocated lazily with the source count, and m_adsSource must
			// already be set.
			if (m_dsSourceTransient == null)
				this.m_dsSourceTransient = new DataSet<?>[m_adsSource.length];

			m_dsSourceTransient[pos] = this.m_adsSource[pos].duplicate();
			return this.m_dsSourceTransient[pos];
		}

		@Override
		public void clearResource()
		{
			// This guard makes the cleanup run at most once, since the clearing flag is never
			// reset in this class.
			if (m_bIsClearing == true)
				return;

			m_bIsClearing = true;
			m_iPrimaryDataSetIndex = -1;
			if (m_adsSource != null)
			{
				int length = m_adsSource.length;

				for (int i = 0; i < length; i++)
				{
					// Each source loses the reference that execute added; sources whose count
					// becomes empty are cleared as well.
					m_adsSource[i].decrementRefCount();
					if (m_adsSource[i].isEmptyRefCount() == true)
					{
						m_adsSource[i].clearResource();
					}
				}
			}
			m_adsSource = null;
			m_dsResult = null;
			m_dsResultTransient = null;

			m_dsSourceTransient = null;
		}

		public FuncContext()
		{
			this(0, 2);
		}

		public FuncContext(int displacement, int iMemoryLength)
		{
			// A memory length of zero is allowed, and a negative length throws.
			if (iMemoryLength < 0)
				throw new IllegalArgumentException("Invalid 'm_dMemVal' less than zero");
			m_iDisplacement = displacement;
			m_adMemVal = new double[iMemoryLength];
		}

		public void configurateStart()
		{
		}

		public void configurateEnd()
		{
		}

		@Override
		public void setSourceTransient(boolean use)
		{
			m_bSourceUseTransient = use;
		}

		@Override
		public void setUseTransient(boolean use)
		{
			// Switches both the source and result views together; the finally block in
			// calculatePartiallyImpl uses it with false.
			m_bSourceUseTransient = use;
			m_bResultUseTransient = use;
		}

		@Override
		public void setResultTransient(boolean use)
		{
			m_bResultUseTransient = use;
		}

		@Override
		public double getMemoryValue(int index)
		{
			return m_adMemVal[index];
		}

		@Override
		public double getMemoryValue()
		{
			return m_adMemVal[0];
		}

		@Override
		public void setMemoryValue(int index, double value)
		{
			m_adMemVal[index] = value;
		}

		@Override
		public void initMemoryValue(int iMemoryLength)
		{
			// Only ever grows, replacing the array with zeros; a length of 2 asked for 4 loses its
			// values, and a request for 1 keeps them.
			if (m_adMemVal == null || m_adMemVal.length < iMemoryLength)
				m_adMemVal = new double[iMemoryLength];
		}

		@Override
		public int getSourceCount()
		{
			return m_adsSource != null ? m_adsSource.length : 0;
		}

		@Override
		public DataSet<?>[] getSources()
		{
			return m_adsSource;
		}

		@Override
		public void setPrimaryDataSourceIndex(int index)
		{
			m_iPrimaryDataSetIndex = index;
		}

		@Override
		public DataSet<?> getPrimaryDataSet()
		{
			// After clearResource sets the index to -1, this returns null.
			return m_iPrimaryDataSetIndex != -1 ? getSource(m_iPrimaryDataSetIndex) : null;
		}
	}
}
