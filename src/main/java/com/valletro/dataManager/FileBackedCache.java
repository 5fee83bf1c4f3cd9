/*
 * Keeps each cached value as its own file under one directory. store serialises a value through
 * writeTo into the path built for it, take reads that path back through readFrom, and invalidate
 * and write delete the file. Paths come from the PathResolver when one is set, otherwise from the
 * directory, the code text and the extension. Subclasses supply value creation, the persist check
 * and the byte format, and take falls back to createItem whenever no value is read.
 */
package com.valletro.dataManager;

import app.io.ResourceCloser;
import app.settings.Criteria;
import com.valletro.util.ParseUtils;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Cache tier that persists each value to its own file below a directory.
 */
abstract class FileBackedCache<T, S extends Criteria>
  extends AbstractCacheResolver<T, S> {
	protected File directory;
	private final String extension;
	private PathResolver resolver;
	/**
	 * Absolute form of directory, used as the first part of every built path.
	 */
	protected String directoryPath;
	
	interface PathResolver {
		String keySuffix(int code, Object arg);

		String buildPath(String directory, String extension, int code, Object arg);
	}

	/**
	 * An empty id becomes "DIR_LKUP". A missing directory is created; if the path still is not a
	 * directory afterwards, IllegalArgumentException is thrown. A null resolver leaves the field
	 * null, so the fallback path is used.
	 */
	public FileBackedCache(String id, File directory, String suffix, PathResolver resolver) {
		super(ParseUtils.isEmptyString(id) ? "DIR_LKUP" : id);
		if (!directory.exists()) directory.mkdirs();
		if (!directory.isDirectory()) throw new IllegalArgumentException("The " + directory.getAbsolutePath() + " is not a directory.!");
		this.directory = directory;
		directoryPath = directory.getAbsolutePath();
		extension = suffix;
		setResolver(resolver);
	}

	/**
	 * With no resolver the sub-key is empty.
	 */
	private String resolveSubKey(int code, Object arg) {
		PathResolver tool = resolver;
		if (tool == null) return "";
		return tool.keySuffix(code, arg);
	}

	/**
	 * Without a resolver the arg is ignored and the path is directoryPath/codeText.extension, so
	 * every arg of one code maps to the same file.
	 */
	protected String buildPath(int code, Object arg) {
		PathResolver tool = resolver;
		if (tool == null) return new StringBuilder(30).append(directoryPath)
																									.append(File.separator)
																									.append(super.getCodeText(code))
																									.append('.').append(extension).toString();
		return tool.buildPath(directoryPath, extension, code, arg);
	}

	protected abstract T createValue(int code, Object arg, String subKey);

	public abstract T readFrom(int code, Object arg, ReadableByteChannel ch, String trim) throws IOException;

	public PathResolver getResolver() { return resolver; }

	public File getDirectory() { return directory; }

	/**
	 * Null is ignored, so once a resolver is set it cannot be cleared through this method.
	 */
	public void setResolver(PathResolver tool) {
		if (tool != null) resolver = tool;
	}

	@Override
	public void close() {
		super.flushCache();
	}

	/**
	 * Writing here means dropping the persisted copy: the file for this code and arg is deleted.
	 */
	@Override
	public void write(int code, Object arg) {
		invalidate(code, arg, false);
	}

	@Override
	public final T createItem(int code, Object arg) {
		return createValue(code, arg, resolveSubKey(code, arg));
	}

	protected abstract boolean canPersist(int code, T value);

	public abstract void writeTo(int code, WritableByteChannel ch, T value) throws IOException;

	/**
	 * The value itself is passed as the arg to buildPath. Nothing is written when evictIfPresent
	 * returns true, when canPersist refuses, or when the path is empty; the last two log
	 * NOPERSIST.
	 */
	@Override
	public void store(int code, T value) {
		if (evictIfPresent(code, null)) return;
		if (!canPersist(code, value)) {
			super.logSessionParam("NOPERSIST", code, value);
			return;
		}
		String outputPath = buildPath(code, value);
		if (ParseUtils.isEmptyString(outputPath)) {
			super.logSessionParam("NOPERSIST", code, value);
			return;
		}
		File outputFile = new File(outputPath);
		// An existing file that cannot be written is skipped without a log entry.
		boolean canWrite = !outputFile.exists() || outputFile.canWrite();
		if (canWrite) {
			File parent = outputFile.getParentFile();
			// The parent is compared by reference, so mkdirs is normally called; for an existing
			// directory it just returns false.
			if (parent != directory) parent.mkdirs();
			FileOutputStream os = null;
			FileChannel fc = null;
			try {
				os = new FileOutputStream(outputFile);
				fc = os.getChannel();
				writeTo(code, fc, value);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				ResourceCloser.closeQuietly(fc);
			}
		}
	}

	/**
	 * The unwrap flag is not read; only the file for this code and key is deleted, if present.
	 */
	@Override
	public void invalidate(int code, Object key, boolean unwrap) {
		String path = buildPath(code, key);
		File file = new File(path);
		if (file.exists()) {
			try {
				file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the file only when hasItem reports no entry; otherwise the file and the in-memory item
	 * are dropped. A missing or unread value falls back to createItem.
	 */
	@SuppressWarnings("resource")
	@Override
	public T take(int code, Object arg) {
		String path = buildPath(code, arg);
		String trim = resolveSubKey(code, arg);
		// Records that a file read was attempted, so a read that produced nothing can delete the
		// file below.
		boolean flag = false;
		T va = null;
		// An empty path skips both branches, so the result comes from createItem.
		if (!ParseUtils.isEmptyString(path)) if (!hasItem(code, arg)) {
			File f = new File(path);
			flag = true;
			if (f.exists() && f.canRead()) {
				FileChannel channel = null;
				try {
					channel = new RandomAccessFile(f, "r").getChannel();
					va = readFrom(code, arg, channel, trim);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					ResourceCloser.closeQuietly(channel);
				}
			}
		} else {
			// Here hasItem reported an entry: the persisted file is deleted and the in-memory item
			// removed before a fresh item is created.
			write(code, arg);
			removeItem(code, arg);
		}
		// a file that could not be read back is removed
		if (flag && va == null) invalidate(code, arg, false);
		return va == null ? createItem(code, arg) : va;
	}

	/**
	 * Shared DefaultPathResolver instance.
	 */
	static PathResolver defaultResolver = new DefaultPathResolver();

	/**
	 * Builds paths as directory/code[.arg].extension.
	 */
	static class DefaultPathResolver implements PathResolver {
		@Override
		public String keySuffix(int code, Object arg) { return ""; }

		@Override
		public final String buildPath(String directory, String extension, int code, Object arg) {
			// For arg "x" and extension "dat" this gives directory/<code>.x.dat; a null arg or
			// empty suffix gives directory/<code>.dat.
			StringBuilder builder = new StringBuilder(30).append(directory).append(File.separator).append(MdfUtils.toCode(code));
			String string = objectSuffix(code, arg);
			if (!ParseUtils.isEmptyString(string)) builder.append('.').append(string);
			builder.append('.').append(extension);
			return builder.toString();
		}

		/**
		 * Hook for subclasses; by default the arg's toString, or empty for null.
		 */
		protected String objectSuffix(int code, Object arg) { return arg == null ? "" : arg.toString(); }
	}

	/**
	 * Accepts only entries that are directories.
	 */
	protected static FileFilter directoryFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) { return pathname.isDirectory(); }
	};

}
