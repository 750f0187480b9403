/*
 * Lets the user choose company categories from a check box list and returns the choice to the
 * calling activity. The caller must pass the already chosen categories as a String array extra
 * named "checked"; SettingListAdapter marks them among all categories. Select returns the checked
 * positions and their joined names with RESULT_FIRST_USER; Cancel and back return RESULT_CANCELED.
 */
package com.stfalcon.zalraria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zalraria.R;
import com.stfalcon.zalraria.adapters.SettingListAdapter;

import java.util.ArrayList;

/**
 * Activity for select company categories
 */
public class SettingSelectCompanyCategory extends Activity{

    private static final String LOG_TAG = "zalraria_setting_select_company_adapter";
    private SettingListAdapter sla;
    private ListView lv;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filter_cars);

        String [] categories = ZalraRiaApp.getCompanyCategoriesArray(); //Get company categories

        // Get intent data
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Precondition: the "checked" extra must be present, because the loop below iterates the
        // array directly and fails if it is absent.
        String [] checked_categories = extras.getStringArray("checked");        // Unbox data
        for (String s: checked_categories) Log.v(LOG_TAG, "che "+s);

        sla = new SettingListAdapter(this, categories, checked_categories);

        lv = (ListView) findViewById(R.id.listCars);

        lv.setDivider(new ColorDrawable(getResources().getColor(R.color.filter_car_divider)));
        lv.setDividerHeight(1);

        lv.setAdapter(sla);


        Button btn_select = (Button) findViewById(R.id.btn_select);
        btn_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes every "[" and "]" from the string form of the checked items, so a list
                // printed as [A, B] becomes "A, B".
                String str = sla.getChecked().toString();
                str = str.replace("[","");
                str = str.replace("]","");

                // Set data for first activity
                Intent intent = getIntent();
                // Reuses the launching intent as the result, so its original extras are returned
                // along with "selected" and "string".
                intent.putExtra("selected", buildIntArray(sla.getCheckedPositions()));
                intent.putExtra("string",str);

                setResult(RESULT_FIRST_USER, intent);

                // Close activity
                finish();
            }
        });

        Button btn_all = (Button) findViewById(R.id.btn_all);
        btn_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The all-checked state is read before checkedAll, so the visible boxes are set to
                // the opposite of what it was.
                boolean state = sla.isAllChecked();
                sla.checkedAll();
                // A ListView has child views only for rows on screen, so only those check boxes
                // are set here.
                for(int i = 0; i < lv.getChildCount(); i++) {
                    CheckBox cb;
                    try {
                        cb = (CheckBox) lv.getChildAt(i).findViewById(R.id.checkBox);
                        cb.setChecked(!state);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                // Close activity
                finish();
            }
        });
    }


    private  int [] buildIntArray(ArrayList<Integer> integers) {
        // Unboxes each position in order; for example, [2, 5] becomes {2, 5}.
        int [] ints = new int[integers.size()];
        int i = 0;
        for (Integer n : integers) {
            ints[i++] = n;
        }
        return ints;
    }

    @Override
    public void onBackPressed() {
        // The result is set before finishing so the caller receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }
}
