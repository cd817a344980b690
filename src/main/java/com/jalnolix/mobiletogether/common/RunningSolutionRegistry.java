package com.jalnolix.mobiletogether.common;

import androidx.collection.LongSparseArray;

import java.util.HashSet;
import java.util.Set;

/**
 * Lazily created, process-wide registry of the solutions running at once, keyed by workflow key.
 * Key 0 stands for a task whose workflow is not initialized yet.
 */
public class RunningSolutionRegistry {
	/**
	 * LongSparseArray keeps its keys sorted and looks them up by binary search; find gives null
	 * for an unknown key.
	 */
	private final LongSparseArray<RunningSolutionInfo> solutions = new LongSparseArray<RunningSolutionInfo>();
	private static RunningSolutionRegistry instance = null;

	private RunningSolutionRegistry() {
	}

	/**
	 * Lazy initialisation without synchronisation, like WorkflowManager.
	 */
	public static RunningSolutionRegistry getInstance() {
		if (instance == null)
		{
			instance = new RunningSolutionRegistry();
		}
		return instance;
	}

	/**
	 * A later registration under the same key replaces the earlier one.
	 */
	void register(long workflowKey, RunningSolutionInfo info)
	{
		solutions.put(workflowKey, info);
	}

	RunningSolutionInfo find(long workflowKey)
	{
		return solutions.get(workflowKey);
	}

	RunningSolutionInfo getRunningSolution(long workflowKey)
	{
		return find(workflowKey);
	}

	void remove(long workflowKey)
	{
		solutions.remove(workflowKey);
	}

	void clearAll()
	{
		solutions.clear();
	}

	/**
	 * Drops the entries whose workflows the engine no longer runs; key 0 is kept.
	 */
	void refresh()
	{
		// The engine is asked through a key-0 API. A null answer counts as nothing running, so
		// every entry except key 0 is dropped.
		long[] runningWorkflows = new MobileTogetherCoreAPI(0).GetRunningSolutionWorkflowKeys();
		Set<Long> running = new HashSet<Long>();
		if (runningWorkflows != null)
		{
			for (long workflow : runningWorkflows)
			{
				running.add(Long.valueOf(workflow));
			}
		}
		// Runs from the end, so removeAt does not shift the entries still to be checked.
		for (int i = solutions.size() - 1; i >= 0; i--)
		{
			long key = solutions.keyAt(i);
			if (key != 0 && !running.contains(Long.valueOf(key)))
			{
				solutions.removeAt(i);
			}
		}
	}
}
