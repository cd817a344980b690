package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolix.mobiletogether.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;

/**
 * Map view for one control, identified by apiHandle. The camera extent is persisted through four
 * string keys, so it can be restored by loadSavedBounds() and written back by saveVisibleRegion().
 */
class GeoMapView extends MapView implements OnMapReadyCallback {
	long apiHandle;
	GoogleMap map;
	boolean pendingFit = false;
	boolean autoFit = true;
	LatLngBounds savedBounds = null;
	int lastSelected = -1;
	
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    private Polyline polyline = null;

    private static final int MODE_NORMAL = 0;
    private static final int MODE_TERRAIN = 1;
    private static final int MODE_SATELLITE = 2;
    private static final int MODE_HYBRID = 3;

	public GeoMapView(Context context, long apiHandle) {
		super(context);
		
		this.apiHandle = apiHandle;
		
		loadSavedBounds();
	}
	
	MobileTogetherWorkingActivity getActivity() {
		return (MobileTogetherWorkingActivity) getContext();
	}
	
	int getMarkerCount() {
		return markers.size();
	}
	
	/**
	 * Only nLat is checked for null or empty. Once it is present, the other three keys must also
	 * parse as doubles, or Double.valueOf throws.
	 */
	void loadSavedBounds() {
		MobileTogetherCoreAPI api = getActivity().GetApi();
		
		String nLat = api.externalInfoToSerialize(apiHandle, "GeoMap_NE_Lat");
		String nLng = api.externalInfoToSerialize(apiHandle, "GeoMap_NE_Lng");
		String sLat = api.externalInfoToSerialize(apiHandle, "GeoMap_SW_Lat");
		String sLng = api.externalInfoToSerialize(apiHandle, "GeoMap_SW_Lng");
		
		if (nLat != null && nLat.length() > 0) {
	        LatLngBounds.Builder b = new LatLngBounds.Builder();

	        b.include(new LatLng(Double.valueOf(nLat), Double.valueOf(nLng)));
	        b.include(new LatLng(Double.valueOf(sLat), Double.valueOf(sLng)));
	        
	        // The builder orders the corners itself, so swapped northeast and southwest values
	        // still give valid bounds.
	        savedBounds = b.build();
		}
	}
	
	void saveVisibleRegion() {
		// getProjection() is used before the map is ready or laid out, so a null check guards
		// against a null projection or region. In that case nothing is written and the previous
		// saved values stay.
		if (map == null || map.getProjection() == null)
			return;
		
		VisibleRegion r = map.getProjection().getVisibleRegion();
		
		if (r == null)
			return;
		
		MobileTogetherCoreAPI api = getActivity().GetApi();
		
		api.setExternalInfoToSerialize(apiHandle, "GeoMap_NE_Lat", String.valueOf(r.latLngBounds.northeast.latitude));
		api.setExternalInfoToSerialize(apiHandle, "GeoMap_NE_Lng", String.valueOf(r.latLngBounds.northeast.longitude));
		api.setExternalInfoToSerialize(apiHandle, "GeoMap_SW_Lat", String.valueOf(r.latLngBounds.southwest.latitude));
		api.setExternalInfoToSerialize(apiHandle, "GeoMap_SW_Lng", String.valueOf(r.latLngBounds.southwest.longitude));
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A scrollable parent (such as a WebView) would otherwise steal the
		// touch events from the map, so the parent is asked not to intercept them.
		getParent().requestDisallowInterceptTouchEvent(true);
		
		return super.dispatchTouchEvent(ev);
	}
	
	void applyMapType() {
		if (map == null)
			return;

		// Do not change the map type while the view is hidden.
		if (getVisibility() != VISIBLE)
			return;
		
		// Values outside 0..3 match no case, so the current map type is left unchanged.
		int controlAttr = getActivity().GetApi().getGeoMapType(apiHandle);

		switch (controlAttr) {
		case MODE_SATELLITE:
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			break;
		case MODE_TERRAIN:
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			break;
		case MODE_HYBRID:
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			break;
		case MODE_NORMAL:
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			break;
		}
	}
	
	/**
	 * Rebuilds the marker list in API order. Markers are reused when position, title and snippet
	 * all match exactly, so an unchanged marker keeps its identity across updates.
	 */
	void updateMarkers() {
		if (map == null)
			return;
		
		// We iterate over the existing markers and match them with the 
		// new marker list, so that markers with unchanged attributes
		// are not recreated.
		
		// First, store the existing markers and clear the old list
		ArrayList<Marker> oldMarkers = new ArrayList<Marker>(markers);
		markers.clear();
		
	    MobileTogetherCoreAPI api = getActivity().GetApi();
		int count = api.getGeoMapMarkerCount(apiHandle);
		
		boolean multiLine = false;
		
		for (int i = 0; i < count; ++i) {
			double lat = api.GetGeoMapMarkerLatitudeLongitude(i, true),
					lng = api.GetGeoMapMarkerLatitudeLongitude(i, false);
			String title = api.GetGeoMapMarkerTitle(i),
					snippet = api.GetGeoMapMarkerText(i);
			
			// Marker has color?
			int []rgb = MobileTogetherWorkingActivity.colorBuffer;
			
			boolean hasColor = api.GetHasMapMarkerColor(i, rgb);
			
			// A newline is detected for both reused and newly created markers.
			if (snippet != null && snippet.contains("\n"))
				multiLine = true;
			
			// Find a matching marker
			Marker marker = findMatchingMarker(oldMarkers, lat, lng, title, snippet);
			
			if (marker != null) {
				// Marker already exists with the same attributes - remove it from the
				// old list, so we don't delete it later.
				oldMarkers.remove(marker);
			} else {
				// Create a new marker with the same properties.
				MarkerOptions options = new MarkerOptions().position(new LatLng(lat,lng));
				
				if (title != null)
					options.title(title);
				
				if (snippet != null) {
					options.snippet(snippet);
				}
				
				marker = map.addMarker(options);
			}
			
			// See if we need to create custom colored marker icons.
			if (hasColor) {
				marker.setIcon(BitmapDescriptorFactory.defaultMarker(getHueFromColor(rgb)));
			} else
				marker.setIcon(BitmapDescriptorFactory.defaultMarker());
			
			// The tag holds the API index, which the click listener reports back. It is reset on
			// every update because indices can shift.
			marker.setTag(i);
			markers.add(marker);
		}
		
		// The markers still left in the old list are no longer needed,
		// so we delete them.
		for (Marker marker: oldMarkers)
			marker.remove();
		
		// The listener is only installed when an action exists. A listener set by an earlier
		// update is not removed here.
		if (api.hasAnyControlAction(apiHandle, false)) {
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
	            @Override
	            public boolean onMarkerClick(Marker marker) {
	                try {
	                    int index = (int) marker.getTag();
	                    getActivity().showPage(apiHandle, index);
	                } catch (Exception ex) {
	                	ex.printStackTrace();
	                }
	                // Returning false keeps the default behaviour of centring the map and showing
	                // the info window.
	                return false;
	            }
	        });
		}
		
		if (multiLine) {
			// The default implementation of the info window adapter doesn't respect new lines.
			// So we use a custom layout with a centered bold title and
			// a text view below it that shows the multi-line snippet.
			map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				// Returning null keeps the default window frame around getInfoContents().
				@Override
				public View getInfoWindow(Marker marker) {
					return null;
				}

				@Override
				public View getInfoContents(Marker marker) {
			        LinearLayout info = new LinearLayout(getActivity());
			        info.setOrientation(LinearLayout.VERTICAL);

			        TextView title = new TextView(getActivity());
			        title.setTextColor(Color.BLACK);
			        title.setGravity(Gravity.CENTER);
			        title.setTypeface(null, Typeface.BOLD);
			        title.setText(marker.getTitle());

			        TextView snippet = new TextView(getActivity());
			        snippet.setTextColor(Color.GRAY);
			        snippet.setText(marker.getSnippet());

			        info.addView(title);
			        info.addView(snippet);

			        return info;
				}				
			});
		} else {
			map.setInfoWindowAdapter(null);
		}
	}
	
	void applyMyLocation() {
		if (getVisibility() != VISIBLE)
			return;

		MobileTogetherCoreAPI api = getActivity().GetApi();
		// Style value 100 selects whether the my-location layer is shown.
		boolean enabled = api.styleValueBool(apiHandle, 100);
 
		enableMyLocation(enabled);
	}
	
	/**
	 * A fit is deferred while the view is hidden, because bounds-based camera moves need a
	 * laid-out view. setVisibility() later replays it through pendingFit.
	 */
	void fitCamera() {
		if (map == null)
			return;

		if (getVisibility() != VISIBLE) {
			pendingFit = true;
			return;
		}

		pendingFit = false;

		LatLng singleTarget = null;
		// Saved bounds take priority and are consumed once, so later calls fall back to the
		// viewport or the markers.
		LatLngBounds bounds = savedBounds;
		savedBounds = null;
		
		int padding = 0;
		
		if (bounds == null) {
			// if there is a fixed viewport definition, use it
			double[] nsew = MobileTogetherWorkingActivity.doubleBuffer;

			if (getActivity().GetApi().getHasGeoMapViewport(apiHandle, nsew)) {
		        LatLngBounds.Builder b = new LatLngBounds.Builder();

		        // The buffer holds two opposite corners as lat, lng, lat, lng.
		        b.include(new LatLng(nsew[0], nsew[1]));
		        b.include(new LatLng(nsew[2], nsew[3]));

		        bounds = b.build();
			} else {
				// only auto fit if the flag is set.
				if (!autoFit)
					return;
				
				// fit the camera to include all markers
				if (markers.size() == 1) {
					singleTarget = markers.get(0).getPosition();
				} else if (markers.size() > 0) {
			        LatLngBounds.Builder b = new LatLngBounds.Builder();

			        for (Marker m: markers)
			            b.include(m.getPosition());
			        
			        bounds = b.build();
			        // Padding applies only to marker-derived bounds, which keeps edge markers
			        // inside the view.
			        padding = getResources().getDimensionPixelSize(R.dimen.map_inset);
				}
			}		
		}

		if (singleTarget != null) {
			try {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(singleTarget, 5.0f));
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		} else {
			if (bounds == null)
				return;
			
			// Capture the final values to pass into the runnable later
			final LatLngBounds boundsCopy = bounds;
			final int paddingCopy = padding;
			
			try {
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsCopy, paddingCopy));
				// autoFit is cleared only after a successful bounds fit. After that, marker
				// updates no longer move the camera unless a viewport is defined.
				autoFit = false;
			} catch (Exception ex) {
				ex.printStackTrace();
				
				// Try again once the handler processes the posted runnable.
				try {
					// newLatLngBounds throws before layout, so the move is retried once after the
					// current message has been handled.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							try {
								map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsCopy, paddingCopy));
								autoFit = false;
							} catch (Exception retryEx) {
								retryEx.printStackTrace();
								// We aren't able to fit bounds.
							}
						}
					});
				} catch (Exception postEx) {
					postEx.printStackTrace();
				}
			}
		}
	}
	
	void applyCenter() { fitCamera(); }

	void applyZoomControls() {
		if (map == null)
			return;

		// Style value 101 selects whether the zoom buttons are shown.
		boolean hasControls = getActivity().GetApi().styleValueBool(apiHandle, 101);

		map.getUiSettings().setZoomControlsEnabled(hasControls);
	}
	
	
	@Override
	public void onMapReady(GoogleMap setmap) { 
		// The call order matters. Markers must exist before fitCamera(), because the fit uses
		// them.
		map = setmap;

		updateMarkers();

		applyMapType();

		fitCamera();
		
		applyMyLocation();
		
		applyZoomControls();
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Check if we should do a reveal when the map was previously
		// hidden and is now shown.
		boolean doFit = pendingFit && visibility == View.VISIBLE && getVisibility() != View.VISIBLE;

		// The visibility becomes "Visible" only when we call super.setVisibility(),
		// so doFit gets evaluated before the super call.
		super.setVisibility(visibility);

		if (doFit) {
			// Record that we want to fit the map, and do it once the
			// posted runnable is processed.
			getActivity().GetApi().saveInstanceDataInfo(apiHandle, 11L);
			new Handler().post(() -> {
				// See whether a later visibilityChanged event has overridden the value.
				long phase = getActivity().GetApi().loadInstanceDataInfo(11L);

				if (apiHandle == phase && apiHandle != 0)
					fitCamera();
			});
		}

		if (visibility == View.VISIBLE) {
			applyMapType();
			applyMyLocation();
			applyZoomControls();
		} else
			enableMyLocation(false);
	}
	
	private Marker findMatchingMarker(ArrayList<Marker> markers, double lat, double lng, String title, String snippet) {
		for (Marker marker: markers) {
			// First check the lat-lng.
			if (marker.getPosition().latitude != lat || marker.getPosition().longitude != lng)
				continue;

			// Then the title and snippet.
			if (((title != null && marker.getTitle() != null && title.equals(marker.getTitle())) || (title == null && marker.getTitle() == null)) &&
					((snippet != null && marker.getSnippet() != null && snippet.equals(marker.getSnippet())) || (snippet == null && marker.getSnippet() == null)))
				return marker;
		}
		
		return null;
	}
	
	float getHueFromColor(int[] rgb) {
		int color = Color.rgb (rgb[0], rgb[1], rgb[2]);
		float[] hsv = MobileTogetherWorkingActivity.floatBuffer;
		Color.colorToHSV(color, hsv);
		// Only the hue is kept, because default marker icons are tinted by hue alone. For example,
		// pure red gives 0 and pure blue gives 240.
		return hsv[0];
	}
	
	void enableMyLocation(boolean enabled) {
		try {
			if (map != null)
				map.setMyLocationEnabled(enabled);
		} catch (SecurityException ex) {
			ex.printStackTrace();
		}
	}

	void setTargetId (long targetId) {
		apiHandle = targetId;
		// The selection index belongs to the previous target, so it is reset.
		lastSelected = -1;
	}
}
