/*
 * Background service that watches location updates and proposes punches when a staff location is
 * entered or left. Each fix looks up a staff record within the configured radius. That staff's
 * latest punch decides whether to propose an arrival kind. When no staff lies even within the
 * radius plus a margin, the latest punch of GPS-triggered staff decides whether to propose
 * leaving. A proposal is both a notification and an immediate launch of PunchDialogActivity
 * carrying the staff id, name, time and kind. The static previous* fields are compared so that a
 * prompt matching the recorded staff and kind is skipped.
 */
package jp.co.dalnenor.nfctimecard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Calendar;
import java.util.List;

import jp.co.dalnenor.nfctimecard.db.dao.PunchDao;
import jp.co.dalnenor.nfctimecard.db.dao.StaffDao;
import jp.co.dalnenor.nfctimecard.db.entity.PunchEntity;
import jp.co.dalnenor.nfctimecard.db.entity.StaffEntity;
import jp.co.dalnenor.nfctimecard.logic.SqlLogic;
import jp.co.dalnenor.nfctimecard.model.ConfigModel;
import jp.co.dalnenor.nfctimecard.util.ConfigUtil;

import org.apache.commons.lang3.StringUtils;

public class MainService extends Service implements LocationListener {

	/**
	 * Read in onLocationChanged but not assigned in this class; a prompt is shown only when its
	 * staff id or kind differs from these values.
	 */
	public static int previousStaffId = 0;
	public static String previousStaffName = null;
	public static int previousKind = 0;
	public static long previousDatetime = 0;

	private LocationManager locationManager;
	private Criteria criteria;

	@Override
	public void onCreate() {
		super.onCreate();

		this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		this.criteria = new Criteria();
		this.criteria.setSpeedRequired(false);
		this.criteria.setAltitudeRequired(false);
		this.criteria.setBearingRequired(false);
		this.criteria.setCostAllowed(false);
		this.criteria.setPowerRequirement(Criteria.POWER_LOW);
		// Asks for an enabled provider only. If none qualifies, no updates are requested and the
		// service never prompts.
		String provider = locationManager.getBestProvider(criteria, true);
		if (StringUtils.isBlank(provider) == false) {
			// minTime is in milliseconds and minDistance in metres, so fixes arrive at most every
			// 10 s and after at least 1 m of movement.
			locationManager.requestLocationUpdates(provider, MainConst.GPS_MIN_TIME, MainConst.GPS_MIN_DISTANCE, this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregisters this listener so no location callbacks reach the service after it is
		// destroyed.
		this.locationManager.removeUpdates(this);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		return;
	}

	@Override
	public void onProviderEnabled(String provider) {
		return;
	}

	@Override
	public void onProviderDisabled(String provider) {
		return;
	}

	@Override
	public void onLocationChanged(Location location) {
		ConfigModel configModel = ConfigUtil.get(this);

		double currentLatitude  = location.getLatitude();
		double currentLongitude = location.getLongitude();

		// The configured radius divided by 1000; for example, 500 becomes 0.5, and the exit check
		// below uses 0.5 + 0.01 = 0.51.
		double permitRadius = configModel.radius / 1000.0;
		Calendar calendar = Calendar.getInstance();
		SqlLogic sqlLogic = new SqlLogic();
		try {
			sqlLogic.open(this);

			StaffEntity staffEntity = StaffDao.select(sqlLogic.db, currentLatitude, currentLongitude, permitRadius);
			if (staffEntity != null) {
				// Zero means "no prompt". It stays zero when the latest punch is IN or PREIN,
				// meaning the staff member is already inside.
				int kind = 0;
				PunchEntity queryPunchEntity = new PunchEntity();
				queryPunchEntity.staffId = staffEntity._id;
				// Fetches only the newest punch of this staff member, ordered by datetime
				// descending with offset 0 and limit 1.
				List<PunchEntity> punchEntityList = PunchDao.select(sqlLogic.db, queryPunchEntity, "datetime desc", 0, 1);
				if ((punchEntityList != null) && (punchEntityList.size() > 0)) {
					PunchEntity punchEntity = punchEntityList.get(0);
					if (punchEntity.kind == MainConst.ACTION_OUT) {
						kind = MainConst.ACTION_IN;
					}
					else if (punchEntity.kind == MainConst.ACTION_PREOUT) {
						kind = MainConst.ACTION_PREIN;
					}
				}
				else {
					// A staff member with no punches at all is proposed a plain arrival.
					kind = MainConst.ACTION_IN;
				}

				if (kind != 0) {
					if ((MainService.previousStaffId != staffEntity._id) || (MainService.previousKind != kind)) {
						Intent intent = new Intent(MainService.this, PunchDialogActivity.class);
						intent.putExtra("PunchDialog.staffId", staffEntity._id);
						intent.putExtra("PunchDialog.staffName", staffEntity.name);
						intent.putExtra("PunchDialog.datetime", calendar.getTimeInMillis());
						intent.putExtra("PunchDialog.kind", kind);
						// Required because the activity is started from a service context, which
						// has no task of its own.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Request code 0 with FLAG_UPDATE_CURRENT means a later prompt replaces
						// the extras of an earlier pending one.
						PendingIntent pendingIntent = PendingIntent.getActivity(MainService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

						Notification notification = new Notification();
						notification.icon = R.drawable.ic_launcher;
						notification.tickerText = getString(R.string.message_confirmpunch);
						notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
						notification.setLatestEventInfo(MainService.this, getString(R.string.app_name), getString(R.string.message_confirmpunch), pendingIntent);

						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						// Notification id 0 is shared by both prompt paths, so a new prompt
						// replaces the previous notification.
						notificationManager.notify(0, notification);

						startActivity(intent);
					}
				}
			}
			else {
				// Position is outside the permit radius; checks the wider margin circle. A match
				// here means the position is in the band between the two circles, so no prompt is
				// given.
				staffEntity = StaffDao.select(sqlLogic.db, currentLatitude, currentLongitude, permitRadius + MainConst.GPS_OUT_RADIUS_GAP);
				if (staffEntity == null) {
					PunchEntity queryPunchEntity = new PunchEntity();
					queryPunchEntity.staffEntity = new StaffEntity();
					queryPunchEntity.staffEntity.trigger = MainConst.TRIGGER_GPS;
					// Queries the newest punch among staff whose trigger is GPS, across all such
					// staff rather than a particular one.
					List<PunchEntity> punchEntityList = PunchDao.select(sqlLogic.db, queryPunchEntity, "datetime desc", 0, 1);
					if (punchEntityList != null && punchEntityList.size() > 0) {
						PunchEntity punchEntity = punchEntityList.get(0);
						// Only an arrival (IN or PREIN) as the latest punch leads to proposing
						// OUT.
						if ((punchEntity.kind == MainConst.ACTION_IN) || (punchEntity.kind == MainConst.ACTION_PREIN)) {
							if ((MainService.previousStaffId != punchEntity.staffId) || (MainService.previousKind != MainConst.ACTION_OUT)) {
								Intent intent = new Intent(MainService.this, PunchDialogActivity.class);
								intent.putExtra("PunchDialog.staffId", punchEntity.staffId);
								intent.putExtra("PunchDialog.staffName", punchEntity.staffEntity.name);
								intent.putExtra("PunchDialog.datetime", calendar.getTimeInMillis());
								intent.putExtra("PunchDialog.kind", MainConst.ACTION_OUT);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								PendingIntent pendingIntent = PendingIntent.getActivity(MainService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

								Notification notification = new Notification();
								notification.icon = R.drawable.ic_launcher;
								notification.tickerText = getString(R.string.message_confirmpunch);
								notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
								notification.setLatestEventInfo(MainService.this, getString(R.string.app_name), getString(R.string.message_confirmpunch), pendingIntent);

								NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								notificationManager.notify(0, notification);

								startActivity(intent);
							}
						}
					}
				}
				else {
					// The finally block still closes the database on this early return.
					return;
				}
			}
		}
		finally {
			sqlLogic.close();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used only in started mode.
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

}
