/*
 * Multi-select picker for either repair categories or car brands. The "type" extra decides: "car"
 * or no extra means brands, any other value means categories. Brands come from ZalraRiaApp.BRANDS,
 * sorted in place, while categories come unsorted from ZalraRiaApp.getRepairCategoriesArray().
 * Select writes the choice into the launching intent and returns result code 1 for brands or 2 for
 * categories. Cancel and Back roll the adapter back and return RESULT_CANCELED.
 */
package com.stfalcon.zalraria;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.zalraria.R;
import com.stfalcon.zalraria.adapters.FilterListAdapter;
import com.stfalcon.zalraria.utils.NavigationUtils;

import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;

// Выбор категорий и марок машин (мультиселект)
public class FilterCarActivity extends SherlockActivity {

        private ListView lv;
        /**
         * Stays false when the "type" extra is absent, so brand mode is the default.
         */
        private boolean isCategoriesFiltering = false;
       private FilterListAdapter fla;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            String type = getIntent().getStringExtra("type");

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.filter_cars);

            NavigationUtils.setNavigationSettings(false, this);

            // Brands are ordered by English collation rules rather than by raw character codes.
            Collator collator = Collator.getInstance (new Locale("en", "EN"));

            if (type != null)
                isCategoriesFiltering = type.equals("car") ? false : true;

            String[] data;
            if (isCategoriesFiltering){
                data = ZalraRiaApp.getRepairCategoriesArray();
            }
            else {
                data = ZalraRiaApp.BRANDS;
                try {
                    // Arrays.sort reorders the passed array itself, so ZalraRiaApp.BRANDS stays
                    // sorted for every later reader too.
                    Arrays.sort(data, collator);
                }
                catch (Exception e)
                {
                    // No brands loaded (BRANDS null): the picker closes with nothing to show.
                    e.printStackTrace();
                    finish();
                    return;
                }
            }

            // The adapter is told which mode it serves.
            fla = new FilterListAdapter(this, data, isCategoriesFiltering);
            lv = (ListView) findViewById(R.id.listCars);
            lv.setDivider(new ColorDrawable(getResources().getColor(R.color.filter_car_divider)));
            lv.setDividerHeight(1);
            lv.setAdapter(fla);

            Button btn_select = (Button) findViewById(R.id.btn_select);
            btn_select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String str = null;

                    // The intent that started this screen is reused as the result, so the extras
                    // it arrived with go back to the caller as well.
                    Intent intent = FilterCarActivity.this.getIntent();

                    // All checked and none checked both mean no restriction. Categories send only
                    // an "all" extra and leave the "string" extra null. Brands send "isAll" plus
                    // the localized "all" label as the display string.
                    if (fla.isAllCheckedOrNoOneChecked()){
                        if (isCategoriesFiltering){
                            intent.putExtra("all", "all");
                        }else{
                            intent.putExtra("isAll", fla.isAllCheckedOrNoOneChecked());
                            str = FilterCarActivity.this.getString(R.string.filter_car_all);
                        }
                    } else
                    {
                        // The display string is the checked list's toString with the brackets
                        // removed, e.g. "[A, B]" becomes "A, B".
                        str = fla.getChecked().toString().replace("[", "").replace("]", "");
                        // The checked names travel as a String array under "category" or "car",
                        // depending on the mode.
                        intent.putExtra( (isCategoriesFiltering) ? "category" : "car", fla.getChecked().toArray(new String[fla.getChecked().size()]));
                    }
                    intent.putExtra("string", str);
                    if (isCategoriesFiltering)
                        setResult(2, intent);
                    else
                        setResult(1, intent);

                    finish();

                }
            });

            Button btn_all = (Button) findViewById(R.id.btn_all);
            btn_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Read before checkedAll changes the adapter state. The visible boxes are then
                    // set to the opposite of this value.
                    boolean wasAllChecked = fla.isAllChecked();

                    fla.checkedAll();

                    //выставляем в каждом списке всем чекбоксам соответственно их логическому представлению (checked false/true)
                    for (int i = 0; i < lv.getChildCount(); i++) {
                        // A row without the checkbox throws. The catch sits inside the loop, so
                        // the remaining rows are still updated.
                        try {
                            CheckBox cb = (CheckBox) lv.getChildAt(i).findViewById(R.id.checkBox);
                            cb.setChecked(!wasAllChecked);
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
                    //откатываем состояния к исходным
                    fla.rollBack();
                    setResult(RESULT_CANCELED);
                    finish();

                }
            });
        }

        @Override
        public void onBackPressed() {
            // Back behaves like Cancel: the adapter's checks are rolled back and the caller
            // receives RESULT_CANCELED.
            fla.rollBack();
            setResult(RESULT_CANCELED);
            finish();
            super.onBackPressed();
        }
    }
