/*
 * Shows one user's position on a map as a single marker, then zooms and centres the map on it.
 * onCreate reads latitude and longitude as strings and user_id as a Long from the intent extras. A
 * user_id of -1 means the current main user. It takes the display name and avatar from the
 * database helper, the avatar being either a cached custom image or a Facebook picture, and adds
 * both to a PingMeItemizedOverlay. handleMessageActivity and update do nothing.
 */
package com.valdedex.pingme;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.ui.views.PingMeItemizedOverlay;
import com.valdedex.pingme.utils.FacebookAvatarManager;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

public class UserOnMapActivity extends PingMeMapActivity {
	@Override
	protected void handleMessageActivity(Message msg) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_on_map);

		MapView mapView = (MapView) findViewById(R.id.map_view);
		MapController mapController = mapView.getController();
		mapOverlays = mapView.getOverlays();
		// Clears any overlays already on the view so that only this user's marker is drawn.
		mapOverlays.clear();
		PingMeItemizedOverlay itemizedoverlay = new PingMeItemizedOverlay(
				getResources().getDrawable(R.drawable.tab_shape_dark),
				getResources().getDrawable(R.drawable.avatar_small));

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}

		String sLatitude = (String)extras.get("latitude");
		float latitude = Float.parseFloat(String.valueOf(sLatitude));
		float longitude = Float.parseFloat((String)extras.get("longitude"));
		long userId = (Long)extras.get("user_id");
		// Equal coordinates, or a latitude of zero, count as no position, so 0,0 is rejected. The
		// layout is already set, so the map stays open with no marker and no zoom.
		if (latitude == longitude || latitude == 0){
			return;
		}

		UserItem user = null;
		String visibleName;
		// Any id other than -1 is looked up. If no user is found, the name falls through to null
		// and then becomes "".
		if (userId != -1)
			user = getDBHelper().getUserItemWithId(userId);
		if (user != null)
			visibleName = user.getVisibleName();
		else if (userId == -1)
			visibleName = getDBHelper().getCurrentMainUser().getVisibleName();
		else
			visibleName = null;
		if (visibleName == null)
			visibleName = "";

		// GeoPoint takes integer microdegrees, so a latitude of 52.5 becomes 52500000.
		GeoPoint point = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		OverlayItem overlayitem = new OverlayItem(point, visibleName, "");

		AvatarItem avatarItem = null;
		boolean isFbAvatar = false;
		
		// A custom avatar is used only when useFbAvatar is false. Otherwise the Facebook flag is
		// set only if a Facebook id exists: user.fbId for other users, or the "facebook_id"
		// preference for the main user.
		if (userId != -1){
			if (user != null && user.useFbAvatar == false)
				avatarItem = getDBHelper().getAvatarItemForUserId(userId);
			else {
				if (user != null && user.fbId != null){
					isFbAvatar = true;
				}
			}
		}
		else{
			if (getDBHelper().getCurrentMainUser().useFbAvatar == false){
				avatarItem = getDBHelper().getAvatarItemForMainUser();
			}
			else {
				String facebookId = SharedPreferencesHelper.getInstance(this).getPreferences().getString("facebook_id", null);
				if (facebookId != null){
					isFbAvatar = true;
				}
			}
		}
		String avatarUrl = null;
		if (avatarItem != null)
			avatarUrl = avatarItem.extAvatarId;
		Bitmap bitmap = null;
		if (avatarUrl != null) {
			// Cached avatars are keyed by the external avatar id plus "_2x" within the AVATARS
			// cache type.
			bitmap = CacheManager.loadBitmap(avatarUrl +"_2x", CacheManager.TYPE.AVATARS);
		} 
		else if (isFbAvatar){
			if (userId != -1){
				// user is non-null here, because isFbAvatar is set for a real id only after
				// checking user != null.
				String fbId = user.fbId;
				bitmap = FacebookAvatarManager.getInstance().loadAvatar(null, fbId);
			}
			else {
				String facebookId = SharedPreferencesHelper.getInstance(this).getPreferences().getString("facebook_id", null);
				bitmap = FacebookAvatarManager.getInstance().loadAvatar(null, facebookId);
			}
		}

		BitmapDrawable drawable = null;
		// When no bitmap was loaded, drawable stays null and is passed to addOverlayItem as null.
		if (bitmap != null)
			drawable = new BitmapDrawable(getResources(), bitmap);

		itemizedoverlay.addOverlayItem(overlayitem, drawable);
		mapOverlays.add(itemizedoverlay);
		int latSpan = itemizedoverlay.getLatSpanE6();
		int longSpan = itemizedoverlay.getLonSpanE6();
		// Spans are clamped to at least 10000 microdegrees (0.01°). With a single marker the spans
		// can be zero, and zoomToSpan would then get no usable extent.
		if (latSpan < 10000)
			latSpan = 10000;
		if (longSpan < 10000)
			longSpan = 10000;
		mapController.zoomToSpan(latSpan, longSpan);
		mapView.getController().animateTo(itemizedoverlay.getCenter());
	}

	@Override
	public void update() {

	}

}
