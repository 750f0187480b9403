/*
 * Keeps one shared set of map points built from two server downloads, SOS threads and companies,
 * each run by its own AsyncTask with the map position read from OnMapActivity at request time.
 * generate starts a download for each enabled kind or, if one of that kind is still running,
 * queues it. Each finished download replaces that kind's cached list, merges both caches into
 * points, reports them to the callback, then starts its queued request. The callback can therefore
 * fire once per enabled kind for each generate call, and a disabled kind is cleared at once.
 */
package com.stfalcon.zalraria.utils;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.OnMapActivity;
import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.entity.MarkerData;
import com.stfalcon.zalraria.services.DataService;
import com.twotoasters.clusterkraf.InputPoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MapPointsProvider {
    private static MapPointsProvider instance;

    public static MapPointsProvider getInstance() {
        if (instance == null) {
            instance = new MapPointsProvider();
        }

        return instance;
    }


    private final ArrayList<InputPoint> points = new ArrayList<>();
    private final ArrayList<InputPoint> pointsSOS = new ArrayList<>();
    private final ArrayList<InputPoint> pointsCompany = new ArrayList<>();

    /**
     * At most one running and one waiting download per kind; a new request made while one runs
     * overwrites the waiting one, so only the latest position is fetched next.
     */
    private DownloadThreadsTask dttRuning;
    private DownloadCompanyTask dctRuning;
    private DownloadThreadsTask dttQueue;
    private DownloadCompanyTask dctQueue;

    /**
     * Held weakly, so a callback that has been collected simply stops receiving updates instead of
     * being kept alive by the provider.
     */
    private WeakReference<GenerateCallback> generateCallback;
    private int z;
    private boolean company;
    private boolean sos;

    public interface GenerateCallback {
        void onRandomMarkersGenerated(ArrayList<InputPoint> points);
    }

    /**
     * Loads SOS and company points for the current map position; a request made
     * while the same kind of download is running is queued until it finishes
     *
     * @param callback the callback function
     */
    public void generate(GenerateCallback callback, boolean sos, boolean company) {
        generateCallback = new WeakReference<>(callback);
        points.clear();

        this.sos = sos;
        this.company = company;


        if (sos) {
            if (dttRuning != null && dttRuning.getStatus() == AsyncTask.Status.RUNNING)
                dttQueue = new DownloadThreadsTask(OnMapActivity.lat.toString(), OnMapActivity.lng.toString(), OnMapActivity.targetLat.toString(), OnMapActivity.targetLng.toString(), String.valueOf(OnMapActivity.zoom));
            else {
                dttRuning = new DownloadThreadsTask(OnMapActivity.lat.toString(), OnMapActivity.lng.toString(), OnMapActivity.targetLat.toString(), OnMapActivity.targetLng.toString(), String.valueOf(OnMapActivity.zoom));
                ZalraRiaApp.executeAsyncTask(dttRuning, "");
            }
        } else {
            // A disabled kind's cached points and waiting request are dropped so the merged list
            // leaves them out; a download still running keeps none of its points.
            pointsSOS.clear();
            dttQueue = null;
        }

        if (company) {
            if (dctRuning != null && dctRuning.getStatus() == AsyncTask.Status.RUNNING)
                dctQueue = new DownloadCompanyTask(OnMapActivity.lat.toString(), OnMapActivity.lng.toString(), String.valueOf(OnMapActivity.zoom));
            else {
                dctRuning = new DownloadCompanyTask(OnMapActivity.lat.toString(), OnMapActivity.lng.toString(), String.valueOf(OnMapActivity.zoom));
                ZalraRiaApp.executeAsyncTask(dctRuning, "");
            }
        } else {
            pointsCompany.clear();
            dctQueue = null;
        }

        // With neither kind enabled no task runs, so the merge happens here and the callback gets
        // an empty list at once.
        if (!company && !sos)
            onGenerateTaskFinished();
    }


    private void onGenerateTaskFinished() {
        // Rebuilt from both caches on each merge, companies first and then SOS; the same list
        // object is passed every time, so a caller holding it sees it change on the next merge.
        points.clear();

        points.addAll(pointsCompany);
        points.addAll(pointsSOS);

        GenerateCallback callback = generateCallback.get();
        if (callback != null) {
            callback.onRandomMarkersGenerated(points);
        }
    }

    boolean hasPoints() {
        return (points != null);
    }

    ArrayList<InputPoint> getPoints() {
        return points;
    }

    /**
     * Each is false from the start of a download of its kind until that download's result is
     * merged.
     */
    boolean sosFinish = false;
    boolean companyFinish = false;

    private class DownloadThreadsTask extends AsyncTask<String, Integer, ArrayList<ItemMessage>> {
        HashMap<String, Object> hm = new HashMap<>();

        /**
         * Arguments are positional: current lat, current lng, target lat, target lng and zoom,
         * stored under the placeholder keys passed to DataService.
         */
        public DownloadThreadsTask(String... param) {
            hm.put("%lat%", param[0]);
            hm.put("%lng%", param[1]);
            hm.put("%latTarget%", param[2]);
            hm.put("%lngTarget%", param[3]);
            hm.put("%zoom%", param[4]);
        }

        @Override
        protected void onPreExecute() {
            z = 0;
            sosFinish = false;
        }

        @Override
        protected ArrayList<ItemMessage> doInBackground(String... param) {
            // A task cancelled before this point yields null instead of calling the server.
            if (!isCancelled()) return DataService.getInstance().getMapThreads(hm);
            else return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ItemMessage> result) {
            super.onPostExecute(result);
            ArrayList<InputPoint> res = new ArrayList<>();

            for (int i = 0; i < result.size(); i++) {
                // Items lacking either coordinate are skipped rather than placed on the map.
                if (result.get(i).getLatitude() != null && result.get(i).getLongitude() != null) {
                    MarkerData markerData = new MarkerData(new LatLng(Double.parseDouble(result.get(i).getLatitude()), Double.parseDouble(result.get(i).getLongitude())), String.valueOf(result.get(i).getId()));
                    markerData.setDistance(result.get(i).getDistance());
                    InputPoint point = new InputPoint(markerData.getLatLng(), markerData);
                    res.add(point);
                }
            }

            sosFinish = true;

            pointsSOS.clear();
            // If SOS was switched off while this download ran, its points are dropped, but the
            // merge and callback still happen.
            if (sos)
                pointsSOS.addAll(res);
            onGenerateTaskFinished();

            // The waiting request starts only after this result is merged, so downloads of one
            // kind never overlap.
            if (dttQueue != null) {
                dttRuning = dttQueue;
                ZalraRiaApp.executeAsyncTask(dttRuning, "");
                dttQueue = null;
            }
        }
    }

    private class DownloadCompanyTask extends AsyncTask<String, Integer, ArrayList<ItemMessage>> {

        protected HashMap<String, Object> hm = new HashMap<String, Object>();

        /**
         * Positional arguments: lat, lng and zoom.
         */
        DownloadCompanyTask(String... param) {
            hm.put("%lat%", param[0]);
            hm.put("%lng%", param[1]);
            hm.put("%zoom%", param[2]);
        }

        @Override
        protected void onPreExecute() {
            companyFinish = false;
        }

        @Override
        protected ArrayList<ItemMessage> doInBackground(String... param) {
            return DataService.getInstance().getMapCompany(hm);
        }

        @Override
        protected void onPostExecute(ArrayList<ItemMessage> result) {
            super.onPostExecute(result);
            ArrayList<InputPoint> res = new ArrayList<>();
            // Add geo
            for (int i = 0; i < result.size(); i++) {
                // Each item is parsed in its own try, so a missing or malformed coordinate skips
                // only that company.
                try {
                    MarkerData markerData = new MarkerData(new LatLng(Double.parseDouble(result.get(i).getLatitude()), Double.parseDouble(result.get(i).getLongitude())), String.valueOf(result.get(i).getSlug()));
                    // Type 1 makes MapMarkerOptionsChooser draw the company pin for this marker
                    // and count it as a company inside clusters.
                    markerData.setType(1);
                    InputPoint point = new InputPoint(markerData.getLatLng(), markerData);
                    res.add(point);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            companyFinish = true;
            pointsCompany.clear();
            if (company)
                pointsCompany.addAll(res);
            onGenerateTaskFinished();
            if (dctQueue != null) {
                dctRuning = dctQueue;
                ZalraRiaApp.executeAsyncTask(dctRuning, "");
                dctQueue = null;
            }

        }
    }
}
