// Stands in for the Facebook SDK's GraphResponse (handed to callbacks, never read).
package com.facebook;

public class GraphResponse {
}
