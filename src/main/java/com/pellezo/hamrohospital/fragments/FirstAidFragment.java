/*
 * Shows a scrollable list of first-aid entries parsed from a JSON array string. onCreateView binds
 * the RecyclerView to an adapter over the static aids list, then parses the string stored in
 * MainActivity.SP under "first_aid". The refresh menu item starts MainActivity.GetFirstAid with
 * Constants.first_aid. loadListView is static and uses only static fields, so it needs
 * onCreateView to have set noDetail and firstAidAdapter before it runs.
 */
package com.pellezo.hamrohospital.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellezo.hamrohospital.MainActivity;
import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.FirstAidAdapter;
import com.pellezo.hamrohospital.model.Aid;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstAidFragment extends Fragment {
    private RelativeLayout mainLayout;
    private LinearLayoutManager linearLayoutManager;
    /**
     * loadListView refills this list from each list it parses.
     */
    private static ArrayList<Aid> aids = new ArrayList<>();
    /**
     * Static so that the static loadListView can reach the views and adapter; jsonArray and
     * jsonObject only hold parsing state.
     */
    private static RecyclerView firstAidList;
    private static FirstAidAdapter firstAidAdapter;
    private static TextView noDetail;
    private static JSONArray jsonArray;
    private static JSONObject jsonObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_first_aid, container, false);
        setHasOptionsMenu(true);
        mainLayout = layout.findViewById(R.id.main_layout);
        firstAidList = layout.findViewById(R.id.aid_list);
        noDetail = layout.findViewById(R.id.no_detail);

        linearLayoutManager = new LinearLayoutManager(getActivity());
        firstAidList.setLayoutManager(linearLayoutManager);
        firstAidList.setHasFixedSize(true);
        // The adapter wraps this same aids instance, so refilling the list and then notifying the
        // adapter updates the view without a new adapter.
        firstAidAdapter = new FirstAidAdapter(MainActivity.mainActivity, aids);
        firstAidList.setAdapter(firstAidAdapter);


        // An empty default means nothing stored yet, which shows the noDetail placeholder.
        loadListView(MainActivity.SP.getString("first_aid", ""));

        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = true;
        if (item.getItemId() == R.id.action_refresh) {
            new MainActivity.GetFirstAid().execute(Constants.first_aid);
        } else {
            value = super.onOptionsItemSelected(item);
        }
        return value;
    }

    public static void loadListView(String response) {
        // Any non-empty string hides the placeholder, even "[]" or text that fails to parse.
        if (!response.equals("")) {
            noDetail.setVisibility(View.GONE);
        } else {
            noDetail.setVisibility(View.VISIBLE);
        }
        try {
            // Parsing happens before clear, so a string that is not a JSON array, such as "",
            // throws here and leaves the previous entries in place. Each element needs an int "id"
            // and string "title" and "steps".
            jsonArray = new JSONArray(response);
            aids.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                aids.add(new Aid(
                        jsonObject.getInt("id"),
                        jsonObject.getString("title"),
                        jsonObject.getString("steps")
                ));
            }
            // The adapter is notified only after every element has been added.
            firstAidAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
        }
    }
}
