/*
 * Shows the user's favourite companies as a list, fetched through DataService.
 * getThreadsInBackground starts the service with the GET_FAVORITES_COMPANY method, the page, the
 * update and erase flags, the user id and a Messenger wrapping the handler. The service's reply
 * comes back to handleMessage, which passes the result map to setListOfThreads. Tapping a row
 * opens ProfileCompanyActivity for that company's slug.
 */
package com.stfalcon.zalraria;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.stfalcon.zalraria.adapters.ItemListCompanyAdapter;
import com.stfalcon.zalraria.entity.CompanyProfileData;
import com.stfalcon.zalraria.services.DataService;

import java.util.HashMap;

public class ProfileFavoritesCompaniesFragment extends ListMessageFragment {
	
    /**
     * Copied once, when the fragment is constructed, so later changes to
     * ProfileFavoritesActivity.id do not reach this instance.
     */
    private int id = ProfileFavoritesActivity.id;
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            Intent companyActivity = new Intent(getActivity(), ProfileCompanyActivity.class);
            // Any exception here, such as the item not being a CompanyProfileData, is swallowed,
            // so the tap does nothing.
            CompanyProfileData company = (CompanyProfileData)
                    l.getAdapter().getItem(position);
            companyActivity.putExtra("slug", company.getSlug());
            startActivity(companyActivity);
        } catch (Exception e) {

        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Replies with no payload are ignored, and arg1 says which request the reply answers.
            if (msg.obj != null) {
                switch (msg.arg1) {
                    case DataService.GET_FAVORITES_COMPANY:
                        // The inherited refresh flag is only ever set here, never cleared.
                        if (msg.getData().getBoolean("refresh")) {
                            refresh = true;
                        }
                    	setListOfThreads((HashMap<String, Object>) msg.obj);
                    	break;
                    default:
                        break;
                }
            }
        }

    };

    @Override
    public void getThreadsInBackground(int countPage, boolean update, boolean erase) {
        Intent msgIntent = new Intent(getActivity(), DataService.class)
                .putExtra("method", DataService.GET_FAVORITES_COMPANY)
                .putExtra("update", update)
                .putExtra("page", String.valueOf(countPage))
                .putExtra("id",   String.valueOf(id))
                .putExtra("refresh", erase)
                .putExtra("messenger", new Messenger(handler));
        getActivity().startService(msgIntent);
    }
    
	@Override
	protected BaseAdapter createAdapter() {
		return new ItemListCompanyAdapter(getActivity(), messages, false, true);
	}

}
