package com.stfalcon.zalraria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zalraria.R;
import com.stfalcon.zalraria.adapters.SettingListAdapter;

import java.util.ArrayList;

/**
 * Activity for select languages of messages; started by SettingsActivity for a result with
 * "checked", the display names now chosen (or "all" first).
 */
public class SettingSelectLanguages extends Activity {

    private SettingListAdapter sla;
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filter_cars);

        String[] language = getResources().getStringArray(R.array.language_message);

        String[] checked_lang = getIntent().getExtras().getStringArray("checked");
        // "all" is no display name: a null array checks every row.
        if (checked_lang != null && checked_lang.length > 0 && "all".equals(checked_lang[0])) {
            checked_lang = null;
        }

        sla = new SettingListAdapter(this, language, checked_lang);

        lv = (ListView) findViewById(R.id.listCars);
        lv.setDivider(new ColorDrawable(getResources().getColor(R.color.filter_car_divider)));
        lv.setDividerHeight(1);
        lv.setAdapter(sla);

        Button btn_select = (Button) findViewById(R.id.btn_select);
        btn_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                // All checked, or none, means all languages.
                if (sla.isAllCheckedOrNo()) {
                    intent.putExtra("isAll", true);
                    intent.putExtra("string", getString(R.string.all_language));
                } else {
                    ArrayList<String> checked = sla.getChecked();
                    String str = checked.toString();
                    str = str.replace("[", "");
                    str = str.replace("]", "");
                    intent.putExtra("lang", checked.toArray(new String[checked.size()]));
                    intent.putExtra("string", str);
                }
                setResult(RESULT_FIRST_USER, intent);
                finish();
            }
        });

        Button btn_all = (Button) findViewById(R.id.btn_all);
        btn_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visible boxes are set to the inverse of the state read before checkedAll().
                boolean state = sla.isAllChecked();
                sla.checkedAll();
                for (int i = 0; i < lv.getChildCount(); i++) {
                    try {
                        CheckBox cb = (CheckBox) lv.getChildAt(i).findViewById(R.id.checkBox);
                        cb.setChecked(!state);
                    } catch (Exception e) {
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
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }
}
