package com.facebook;

import java.util.ArrayList;
import java.util.List;

/** Part of the Facebook stand-in (see FacebookSdk): requests run in order, each with its answer. */
public class GraphRequestBatch {
	private final List<GraphRequest> mRequests = new ArrayList<GraphRequest>();

	public boolean add(GraphRequest request) {
		return mRequests.add(request);
	}

	public void executeAsync() {
		for (GraphRequest request : mRequests) {
			request.executeAsync();
		}
	}
}
