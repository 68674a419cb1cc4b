/*
 * Builds shared samplers once, at class load. One is a no-op sampler that reports itself
 * unsupported and returns no usages. The other is a /proc sampler for the current process, built
 * only on Android versions before O.
 */
package com.soltefen.mobile.profiling;

import android.os.Build;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.List;

public final class Profilers
{
	public static final Logger LOG;
	public static final CpuUsageSampler noOpSampler;
	public static final ProcCpuSampler processSampler;

	static
	{
		LOG = LoggerFactory.getLogger(Profilers.class);
		CpuUsageSampler noOp = null;
		ProcCpuSampler procSampler = null;
		try
		{
			noOp = new CpuUsageSampler()
			{
				@Override
				public boolean isSupported()
				{
					return false;
				}

				@Override
				public List<Integer> getUsages()
				{
					return null;
				}

				@Override
				public void sample()
				{

				}
			};
			int sdk = Build.VERSION.SDK_INT;
			if (sdk < Build.VERSION_CODES.O)
			{
				int pid = android.os.Process.myPid();
				procSampler = new ProcCpuSampler(Integer.toString(pid));
			}
		}
		catch(Exception e)
		{
			// A failure here is logged and leaves any sampler not yet built as null, instead of
			// failing class initialization.
			LOG.log('e', "Exception initializing profilers", e);
		}
		
		noOpSampler = noOp;
		processSampler = procSampler;
	}
}
