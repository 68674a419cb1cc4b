/*
 * Tracks how much of the system's CPU time one process uses by reading the first line of
 * /proc/stat and of the process's stat file on every sample call. Each call parses both lines into
 * number arrays, sums the time fields and writes the two totals into the next slot of an
 * eight-slot ring, then rewinds both files. getUsages turns pairs of ring slots into percentages,
 * oldest first. If either file cannot be opened, the sampler reports itself unsupported and
 * getUsages returns null.
 */
package com.soltefen.mobile.profiling;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Samples the cumulative CPU times of the system and of one process from /proc.
 */
public final class ProcCpuSampler implements CpuUsageSampler
{
	public static final Logger LOG = LoggerFactory.getLogger(ProcCpuSampler.class);
	public final boolean supported;
	// Ring buffer of the sampled cumulative system and process CPU times.
	public final UsageRing ring;
	public RandomAccessFile systemStat = null;
	public RandomAccessFile processStat = null;

	// Current line of /proc/stat.
	public final StringBuilder systemBuf = new StringBuilder(80);

	// Current line of /proc/<pid>/stat.
	public final StringBuilder processBuf;

	public final long[] systemFields = new long[18];
	public final long[] processFields = new long[18];

	public ProcCpuSampler(String pid)
	{
		ring = new UsageRing();
		// Eight slots yield four usage values per getUsages call, since each value consumes two
		// slots.
		ring.capacity = 8;
		ring.cpuTotals = new AtomicLongArray(8);
		ring.processTotals = new AtomicLongArray(8);
		ring.index = 0;
		processBuf = new StringBuilder(80);
		boolean supported = false;
		try
		{
			systemStat = new RandomAccessFile("/proc/stat", "r");
			processStat = new RandomAccessFile("/proc/" + pid + "/stat", "r");
			supported = true;
		}
		catch (FileNotFoundException e)
		{
			LOG.log('e', e.getMessage(), e);
		}

		this.supported = supported;
	}

	// A line ends at '\n', "\r\n" or a lone '\r'.
	public static boolean readLine(RandomAccessFile reader, StringBuilder buf)
			throws IOException
	{
		// afterCr keeps the position just past a '\r'. A following character that is not '\n' is
		// then pushed back with seek and read again as the start of the next line. The buffer is
		// only appended to, and false means end of file with nothing read.
		long afterCr = 0;
		boolean sawCr = false;
		while (true)
		{
			int read = reader.read();
			if (read == -1)
			{
				return buf.length() != 0;
			}
			if (read == '\n')
			{
				return true;
			}
			if (read != '\r')
			{
				if (sawCr)
				{
					reader.seek(afterCr);
					return true;
				}
				buf.append((char) read);
				continue;
			}
			if (sawCr)
			{
				reader.seek(afterCr);
				return true;
			}
			afterCr = reader.getFilePointer();
			sawCr = true;
		}
	}

	public static void parseFields(StringBuilder buf, long[] fields)
	{
		long current = 0;
		// Characters other than digits and spaces are skipped, and each space stores the digits
		// read so far. So "cpu  12 34 " gives 0, 0, 12, 34. A number without a trailing space is
		// never stored, and at most 18 fields are filled.
		for (int i = 0, cpuIdx = -1; i < buf.length(); i++)
		{
			char c = buf.charAt(i);
			if (Character.isDigit(c))
			{
				current = current * 10 + Character.getNumericValue(c);
			}
			else if (c == ' ')
			{
				fields[++cpuIdx] = current;
				current = 0;
				if (cpuIdx >= 17)
				{
					break;
				}
			}
		}
	}

	@Override
	public void sample()
	{
		StringBuilder processBuf = this.processBuf;
		RandomAccessFile processStat = this.processStat;
		StringBuilder systemBuf = this.systemBuf;
		RandomAccessFile systemStat = this.systemStat;
		try
		{
			// A total stays -1 when its line cannot be read, and the clamp in next() bounds the
			// share that results.
			long masterTime = -1;
			if (readLine(systemStat, systemBuf))
			{
				long[] systemFields = this.systemFields;
				parseFields(systemBuf, systemFields);
				masterTime = systemFields[2] + systemFields[3] + systemFields[4] + systemFields[6] + systemFields[7] + systemFields[8] + systemFields[5];
			}

			long processTime = -1;
			if (readLine(processStat, processBuf))
			{
				long[] processFields = this.processFields;
				parseFields(processBuf, processFields);
				// Indexes 13 and 14 are the process's user and system times, counting
				// space-separated tokens from zero.
				processTime = processFields[13] + processFields[14];
			}

			UsageRing ring = this.ring;
			AtomicLongArray cpuTimes = ring.cpuTotals;
			cpuTimes.set(ring.index, masterTime);
			ring.processTotals.set(ring.index, processTime);

			if (++ring.index >= ring.capacity)
			{
				ring.index = 0;
			}
		}
		catch (Throwable t)
		{
			LOG.log('e', t.getMessage(), t);
		}
		finally
		{
			try
			{
				// Rewinding and clearing the buffers lets the next call read the current first
				// line again. This also runs after a failed read.
				systemStat.seek(0);
				processStat.seek(0);
				systemBuf.setLength(0);
				processBuf.setLength(0);
			}
			catch(IOException e)
			{
				LOG.log('e', e.getMessage(), e);
			}
		}
	}

	@Override
	public List<Integer> getUsages()
	{
		if (!supported)
		{
			return null;
		}
		ArrayList<Integer> usages = new ArrayList<>();
		UsageRing ring = this.ring;
		UsageRing.UsageIterator iterator = ring.new UsageIterator();
		while (iterator.hasNext())
		{
			usages.add((Integer) iterator.next());
		}
		return usages;
	}

	@Override
	public boolean isSupported()
	{
		return supported;
	}

	public static final class UsageRing implements Iterable<Integer>
	{
		public int index, capacity;
		public AtomicLongArray cpuTotals;
		public AtomicLongArray processTotals;

		@Override
		public Iterator<Integer> iterator()
		{
			return new UsageIterator();
		}

		public final class UsageIterator implements Iterator
		{
			public int index, count, read = 0;
			public UsageIterator()
			{
				// Starts at the next write slot, which holds the oldest sample once the ring has
				// wrapped: with index 7 of 8, reading starts at 7.
				index = UsageRing.this.index;
				count = capacity;
				if (index >= count)
				{
					index = 0;
				}
			}

			@Override
			public boolean hasNext()
			{
				return read < count;
			}

			// Consumes two slots and returns the process share of CPU time between them, clamped to 0..100.
			@Override
			public Object next()
			{
				UsageRing ring = UsageRing.this;
				long cpu0 = ring.cpuTotals.get(index);
				long pc0 = ring.processTotals.get(index);
				if (++index >= count)
				{
					index = 0;
				}
				long cpu1 = ring.cpuTotals.get(index);
				long pc1 = ring.processTotals.get(index);
				// With totals 1000 then 1200 and process times 50 then 80, the share is 30 / 200,
				// which gives 15. A zero system delta gives 0.
				long dtoc = cpu1 - cpu0;
				float dpoc = pc1 - pc0;
				float usage = (dtoc == 0 ? 0f : dpoc / dtoc);
				usage *= 100;
				int usageInt = (int)usage;
				if (++index >= count)
				{
					index = 0;
				}
				// Pairs do not overlap. Starting at slot 3, the iterator reads (3,4), (5,6), (7,0)
				// and (1,2).
				read += 2;
				return usageInt < 0 ? 0 : usageInt > 100 ? 100 : usageInt;
			}

			@Override
			public void remove()
			{
				throw new UnsupportedOperationException("remove");
			}
		}
	}
}
