package jp.co.dalnenor.nfctimecard;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's geocoder for the tests: answers the app's synchronous lookup from the addresses a
 * test gives (Robolectric's own shadow answers only the listener form, per instance).
 */
@Implements(Geocoder.class)
public class GeocoderShadow {

	public static final Map<String, Address> ADDRESSES = new HashMap<String, Address>();

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		List<Address> list = new ArrayList<Address>();
		if (ADDRESSES.containsKey(locationName)) {
			list.add(ADDRESSES.get(locationName));
		}
		return list;
	}
}
