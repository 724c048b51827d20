// Stand-in for the Facebook SDK 3.x (com.facebook), which this build cannot have (served only as
// AARs): the HTTP methods a stand-in Request can name.
package com.facebook;

public enum HttpMethod {
	GET,
	POST,
	DELETE
}
