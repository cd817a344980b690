/*
 * Finds a canvas control among the activity's attached views and looks up its cells by their debug
 * location strings. Also serializes those cells to JSON and selects a cell by its position in that
 * JSON.
 */
package com.jalnolix.mobiletogether.common;

import android.util.Pair;
import android.view.View;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class ControlUtils
{
	static class IntTriple
	{
		int first;
		int second;
		int third;

		IntTriple(int first, int second, int third)
		{
			this.first = first;
			this.second = second;
			this.third = third;
		}
	}

	/**
	 * Checks every attached view and returns the first CanvasLayout, in map iteration order, whose
	 * content description equals controlName, or null if none matches.
	 */
	static CanvasLayout findControlByDescription(MobileTogetherWorkingActivity.ViewInstanceMap attachedViews, String controlName)
	{
		for (Map.Entry<View, Long> e : attachedViews.entrySet())
		{
			if (e.getKey() instanceof CanvasLayout)
			{
				if (controlName.equals(e.getKey().getContentDescription()))
					return (CanvasLayout)e.getKey();
			}
		}

		return null;
	}
	
	/**
	 * Compares idAttrValue with each cell handle's debug location string and returns the matching
	 * handle with its style, or null when no cell matches.
	 */
	static Pair<Long, CellStyle> findIdByName(CanvasLayout c, String idAttrValue, MobileTogetherCoreAPI api)
	{
		for (int i=0, n=c.cellsByHandle.size(); i < n; i++)
		{
			long handle = c.cellsByHandle.keyAt(i);
			String s = api.instanceDataLocationDebugStr(handle);
			if (idAttrValue.equals(s))
			{
				return Pair.create(handle, c.cellsByHandle.valueAt(i));
			}
		}
		return null;
	}

	static String toJson(CanvasLayout c, MobileTogetherCoreAPI api)
	{
		JSONArray arr = new JSONArray();
		for (int i=0, n=c.cellsByHandle.size(); i < n; i++)
		{
			CellStyle s = c.cellsByHandle.valueAt(i);
			// A cell that fails to serialize is printed and skipped, so every later cell moves
			// down one position in the array.
			try
			{
				JSONObject cell = new JSONObject();
				cell.put("id", api.instanceDataLocationDebugStr(c.cellsByHandle.keyAt(i)));
				cell.put("visible", booleanToString(s.visible));
				cell.put("enabled", booleanToString(s.enabled));
				cell.put("text", s.text);
				cell.put("bold", booleanToString(s.underlined));
				cell.put("italic", booleanToString(s.selectable));
				cell.put("underline", booleanToString(s.strikethrough));
				cell.put("strikethrough", booleanToString(s.italic));
				cell.put("color", String.valueOf(s.textColor));
				cell.put("left", String.valueOf(s.bounds.left));
				cell.put("top", String.valueOf(s.bounds.top));
				cell.put("right", String.valueOf(s.bounds.right));
				cell.put("bottom", String.valueOf(s.bounds.bottom));
				arr.put(cell);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return arr.toString();
	}

	private static String booleanToString(boolean b)
	{
		return b ? "true" : "false";
	}
	
	static void selectItemAt(MobileTogetherWorkingActivity activity, String controlName, int index)
	{
		try
		{
			final MobileTogetherWorkingActivity.ViewInstanceMap attachedViews = activity.viewIds;
			CanvasLayout c = findControlByDescription(attachedViews, controlName);
			if (c != null)
			{
				// The index counts positions in the serialized array, and the chosen entry's id is
				// passed to handleLabelClick. An out-of-range index throws, and the catch below
				// only prints the error.
				String json = ControlUtils.toJson(c, activity.GetApi());
				JSONArray jsonArr = new JSONArray(json);
				JSONObject jsonObj = jsonArr.getJSONObject(index);
				String idAttrValue = jsonObj.getString("id");
				
				activity.handleLabelClick(controlName, idAttrValue, false);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
