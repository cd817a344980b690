/*
 * Supplies a tab's content when it is selected: focuses the tab's page in the core API, then fills
 * a prebuilt container or builds a fresh page view. Afterwards it applies the page's pending
 * scroll target, table scroll states and keyboard hiding.
 */
package com.jalnolix.mobiletogether.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

class TabContentCreator  implements TabHost.TabContentFactory
{
	int tabId;
	ViewGroup container;

	TabContentCreator(int tabId, ViewGroup container)
	{
		this.tabId = tabId;
		this.container = container;
	}

	public View createTabContent(String tag) 
	{		
		// User has selected a tab.
		MobileTogetherWorkingActivity activity = MobileTogetherWorkingActivity.getInstance();
		activity.GetApi().setFocusedPage(tabId);
		activity.myInvalidateOptionsMenu();

		long pageData = activity.GetApi().currentPageInstanceData();
		ViewGroup grp=null;

		if (container != null)
		{
			// The prebuilt container's first child must be a LinearLayout; once it is filled, both
			// it and the container are removed from pendingViews.
			LinearLayout ll = (LinearLayout)container.getChildAt(0);
			activity.addChildViews(pageData, ll, null);
			activity.pendingViews.remove(ll);
			activity.pendingViews.remove(container);
			grp = container;
		}
		else
			grp = activity.buildPageView(pageData);

		if (activity.getCurrentPageView() != null)
		{
			// scroll to the requested instance, if any
			long instanceData = activity.GetApi().getCurrentPageScrollTo();
			if (instanceData != 0)
			{
				activity.pendingIds = new long[] {instanceData};
				activity.scrollPageToControls();
			}

			// pairs of table id and show-all flag
			long[] tableSetup = activity.GetApi().getCurrentPageTablesToScroll();
			if (tableSetup != null)
			{
				// For example, {5,1,0,0,7,0} appends 5 as show-all, skips id 0, and appends 7 as
				// not show-all. actionStates is not cleared here, so earlier entries also count
				// toward the size check below.
				for (int i = 0; i < tableSetup.length;)
				{
					long tableId = tableSetup[i++];
					boolean showAll = tableSetup[i++] == 1;
					if (tableId != 0)
						activity.actionStates.append(tableId, showAll);
				}

				if (activity.actionStates.size() > 0)
					activity.restoreScrollPositions();
			}

			if (activity.GetApi().getCurrentPageHideKeyboard())
				activity.hideKeyboard(true);
		}

		return grp;

	}	    
}
