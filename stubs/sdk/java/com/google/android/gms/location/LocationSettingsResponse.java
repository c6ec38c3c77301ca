// Stand-in for Play services' location settings response: the answer when the device settings already satisfy the request.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
