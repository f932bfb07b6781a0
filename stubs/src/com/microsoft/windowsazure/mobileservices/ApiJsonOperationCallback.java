// Stand-in for the Azure Mobile Services client library (com.microsoft.windowsazure.mobileservices):
// callback of MobileServiceClient.invokeApi.
package com.microsoft.windowsazure.mobileservices;

import com.google.gson.JsonElement;

public interface ApiJsonOperationCallback {
	void onCompleted(JsonElement jsonElement, Exception exception, ServiceFilterResponse response);
}
