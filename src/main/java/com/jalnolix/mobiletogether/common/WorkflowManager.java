/*
 * Process-wide, lazily created registry of WorkflowState objects keyed by workflow id in a
 * LongSparseArray. Callers add states with addWorkflow and fetch them with getWorkflow.
 * removeClosedWorkflows asks the core API which workflow keys are still running and drops every
 * managed entry not in that list. Lookups and removals of absent keys log an error instead of
 * throwing.
 */
package com.jalnolix.mobiletogether.common;

import androidx.collection.LongSparseArray;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class WorkflowManager {
	private final LongSparseArray<WorkflowState> workflows = new LongSparseArray<WorkflowState>();
	private static WorkflowManager instance = null;

	private WorkflowManager() {
	}

	public static WorkflowManager getInstance() {
		if (instance == null)
		{
			instance = new WorkflowManager();
		}
		return instance;
	}
	/**
	 * Example: managed keys {0, 1, 2, 3} with running keys {2} removes 1 and 3; key 0 is never
	 * removed.
	 */
	void removeClosedWorkflows()
	//remove all workflows which are not running anymore from the manager
	{
		MobileTogetherCoreAPI oMobileTogetherOfflineEngineAPI = new MobileTogetherCoreAPI(0);
		// Despite the name, this holds the keys of running workflows; null leaves every nonzero
		// managed entry marked for removal.
		long[] closedWorkflows = oMobileTogetherOfflineEngineAPI.GetRunningSolutionWorkflowKeys();

		//collect keys of all managed workflows
		Set<Long> mapWorkflowsToRemove = new HashSet<Long>();
		for (int i = 0; i < this.workflows.size(); i++)
		{
			mapWorkflowsToRemove.add(Long.valueOf(this.workflows.keyAt(i)));
		}

		//remove all the running workflows
		if (closedWorkflows != null)
		{
			for (long workflow : closedWorkflows)
			{
				mapWorkflowsToRemove.remove(Long.valueOf(workflow));
			}
		}

		//remove all the not running workflows from the workflows map
		Iterator<Long> iter = mapWorkflowsToRemove.iterator();
		while (iter.hasNext())
		{
			long workflowKey = iter.next();
			if (workflowKey != 0)
			{
				this.removeWorkflow(workflowKey);
			}
		}
	}

	/**
	 * Returns null and logs when no workflow is stored under solutionId.
	 */
	WorkflowState getWorkflow(long solutionId) {
		WorkflowState state = workflows.get(solutionId);
		if (state == null) {
			MobileTogetherActivityBase.LogE("MobileTogetherWorkflowManager", "GetWorkflow: Workflow " + Long.toString(solutionId) + " is not present");
		}
		return state;
	}

	public void addWorkflow(long workflowId, WorkflowState workflow)
	{
		this.workflows.put(workflowId, workflow);
	}

	/**
	 * Removing an absent id only logs an error.
	 */
	void removeWorkflow(long workflowId)
	{
		WorkflowState state = workflows.get(workflowId);
		workflows.remove(workflowId);
		if (state == null)
		{
			MobileTogetherActivityBase.LogE("MobileTogetherWorkflow", "RemoveWorkflow: Workflow " + Long.toString(workflowId) + " is not present");
		}
	}
}
