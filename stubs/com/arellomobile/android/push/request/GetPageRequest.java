/*
 * Stand-in for the push SDK's getPage request (the SDK is not served): it asks the push server for
 * a rich page by id and keeps the page's description and template id from the answer.
 */
package com.arellomobile.android.push.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPageRequest {
	private final String pageId;
	private String pageDesc;
	private String templateId;

	public GetPageRequest(String pageId) {
		this.pageId = pageId;
	}

	public String getMethod() {
		return "getPage";
	}

	public Map<String, Object> getParams(Context context) throws JSONException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page_id", pageId);
		return params;
	}

	public void parseResponse(JSONObject response) throws JSONException {
		pageDesc = response.getString("pageDesc");
		templateId = response.getString("templateId");
	}

	public String getPageDesc() {
		return pageDesc;
	}

	public String getTemplateId() {
		return templateId;
	}
}
