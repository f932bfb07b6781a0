// Stand-in for the Azure Mobile Services client library (com.microsoft.windowsazure.mobileservices):
// the HTTP response handed to callbacks (the app only passes it on).
package com.microsoft.windowsazure.mobileservices;

public class ServiceFilterResponse {
	final int status;
	final String content;

	ServiceFilterResponse(int status, String content) {
		this.status = status;
		this.content = content;
	}
}
