package com.stfalcon.zalraria;

import com.zalraria.R;

/**
 * The company pager with both pages, offers and favourite threads; started from
 * ProfileCompanyActivity with "slug", "id" (the company's user id) and "act" 1.
 */
public class CompanyFavoriteThreadsActivity extends CompanyOffersActivity {

    @Override
    protected int getFragsCount() {
        return 2;
    }

    @Override
    protected int getTitleRes() {
        return R.string.company_fave_threads_activity_title;
    }
}
